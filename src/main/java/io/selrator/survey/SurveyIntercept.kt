/*
 * Intercept settings and their manager, passed through by core/survey; nothing reads a member of
 * either, so they carry none.
 */
package io.selrator.survey

class SurveyInterceptConfig

class SurveyInterceptManager
