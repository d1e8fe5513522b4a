/*
 * Keeps process-wide consent flags and per-purpose decisions, and turns them into an encoded
 * header value. A purpose's answer comes from its explicit record, or falls back to consentGiven
 * when there is none, and every answer is true while consentRequired is false. purposeSnapshot
 * resolves all purposes this way, and consentHeaderValue serializes that snapshot.
 */
package io.selrator.core

import android.util.Base64
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Local consent state store and builder of the consent header value.
 *
 * The header value is built at call time from the current state (see
 * [consentHeaderValue]).
 */
object ConsentManager {
    /** The purposes consent can be recorded for. */
    enum class Purpose(val key: String) {
        /**
         * These key strings become JSON property names in the snapshot and the header, so renaming
         * one changes the encoded output.
         */
        ANALYTICS("analytics"),
        REPLAY("replay"),
        MESSAGING("messaging"),
        SURVEY("survey"),
    }

    /** Whether consent is required at all. */
    @Volatile
    var consentRequired: Boolean = false

    /** Current consent status — the coarse fallback answer for any purpose
     * without an explicit record. */
    @Volatile
    var consentGiven: Boolean = false

    /** Per-purpose decisions. Absent ⇒ fall back to [consentGiven]. */
    private val purposes = ConcurrentHashMap<Purpose, Boolean>()

    /** True when no consent is required OR consent has been given. */
    val hasConsent: Boolean
        get() = !consentRequired || consentGiven

    /**
     * Consent for one purpose: the recorded decision, or the coarse
     * [consentGiven] when none is recorded.
     * No consent required ⇒ always `true` (nothing to gate).
     */
    fun hasConsent(purpose: Purpose): Boolean {
        // This is checked before the map, so recorded denials have no effect while consent is not
        // required.
        if (!consentRequired) return true
        return purposes[purpose] ?: consentGiven
    }

    /**
     * Record one purpose's decision (grant/deny).
     */
    fun setConsent(purpose: Purpose, granted: Boolean) {
        // A record overrides consentGiven for its purpose and stays until reset clears it, even if
        // the coarse flags change.
        purposes[purpose] = granted
    }

    /**
     * Every known purpose with its fully-resolved value (explicit flag or the
     * coarse fallback).
     */
    fun purposeSnapshot(): Map<String, Boolean> =
        Purpose.values().associate { it.key to hasConsent(it) }

    /**
     * The consent header value (base64 of a JSON envelope), or null when
     * no consent is required.
     *
     * Encoded with `Base64.NO_WRAP` so the value contains no line breaks.
     */
    fun consentHeaderValue(): String? {
        if (!consentRequired) return null

        // For example, with consent required, consentGiven true and REPLAY set to false, this
        // holds analytics true, replay false, messaging true and survey true.
        val purposes = JSONObject()
        for ((key, value) in purposeSnapshot()) {
            purposes.put(key, value)
        }
        // The timestamp is taken on every call, so the same state encodes differently at different
        // times.
        val json = JSONObject()
            .put("v", 1)
            .put("purposes", purposes)
            .put("ts", Instant.now().toString())
            .toString()
        return Base64.encodeToString(
            json.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
    }

    /** Clear per-purpose state and the coarse flags. */
    fun reset() {
        // After this, hasConsent is true for every purpose, because consentRequired is false.
        consentRequired = false
        consentGiven = false
        purposes.clear()
    }
}
