package io.selrator.core.decode

/** A decoded JSON object as the decoders hand it on: a plain map tree. */
typealias JsonObject = Map<String, Any?>
