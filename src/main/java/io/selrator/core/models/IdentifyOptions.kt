package io.selrator.core.models

/** Options for identify(). */
class IdentifyOptions
