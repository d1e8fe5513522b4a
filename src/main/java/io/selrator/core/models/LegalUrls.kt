package io.selrator.core.models

/**
 * Custom legal document URLs.
 * @property termsOfService URL for terms of service.
 * @property privacyPolicy URL for privacy policy.
 */
data class LegalUrls(
    val termsOfService: String? = null,
    val privacyPolicy: String? = null
)
