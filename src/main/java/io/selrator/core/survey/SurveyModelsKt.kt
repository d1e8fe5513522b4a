package io.selrator.core.survey
