/*
 * Holds the SDK's settings as an immutable data class and derives the endpoint URLs from them. The
 * companion object keeps mutable, process-wide locale and proxy values that every config instance
 * reads at access time, so changing them later affects all existing instances. Per-instance values
 * are fixed at construction, while the global overrides can change at any moment from any thread.
 */
package io.selrator.core

/**
 * SDK configuration options
 */
data class SelraTorConfig(
  /** API key for authentication */
  val apiKey: String,

  /** Enable debug logging */
  val enableLogging: Boolean = false,

  /** API environment (production, staging, development) */
  val environment: Environment = Environment.PRODUCTION,

  /** Custom locale override (e.g., "de-CH", "fr-FR") */
  val localeOverride: String? = null,

  /** Cache configuration */
  val cacheConfig: CacheConfig = CacheConfig.DEFAULT,

  /** SDK log level */
  val logLevel: SelraTorLogLevel? = null,

  /** Automatically finish transactions after processing */
  val finishTransactions: Boolean = true,

  // Analytics configuration
  /** Enable analytics tracking */
  val analyticsEnabled: Boolean? = null,

  /** Flush interval */
  val analyticsFlushInterval: Long? = null,

  /** Max events before auto-flush */
  val analyticsBatchSize: Int? = null,

  /** Maximum queue size */
  val analyticsMaxQueueSize: Int? = null,

  /** Session timeout */
  val analyticsSessionTimeout: Int? = null,

  /** Event sampling rate (0-1) */
  val analyticsSamplingRate: Double? = null,

  /** Auto-track session lifecycle */
  val autoTrackSessions: Boolean? = null,

  /** Auto-track screen/activity views */
  val autoTrackScreenViews: Boolean? = null,

  /** Auto-track app foreground/background */
  val autoTrackAppLifecycle: Boolean? = null,

  /** Auto-track if this is the first app open */
  val autoTrackFirstOpen: Boolean? = null,

  /** Auto-track app version updates */
  val autoTrackAppUpdates: Boolean? = null,

  /** Auto-track scroll depth */
  val autoTrackScrollDepth: Boolean? = null,

  /** Capture uncaught exceptions automatically */
  val exceptionAutocapture: Boolean? = null,

  /** Autocapture user interactions */
  val autocaptureEnabled: Boolean? = null,

  /** Session replay enabled */
  val sessionReplayEnabled: Boolean? = null,

  /** Person profiles mode (default: IDENTIFIED_ONLY) */
  val personProfiles: PersonProfiles = PersonProfiles.IDENTIFIED_ONLY,
) {
  /**
   * API environment
   */
  enum class Environment {
    /**
     * Each constant selects a base URL in apiBaseUrl; only STAGING resolves to its own host.
     */
    PRODUCTION,
    STAGING,
    DEVELOPMENT,
  }

  /**
   * Person profile creation mode
   */
  enum class PersonProfiles {
    /** Always create person profiles */
    ALWAYS,

    /** Only create for identified users (default) */
    IDENTIFIED_ONLY,

    /** Never create person profiles */
    NEVER,
  }

  /**
   * API base URL based on environment
   */
  val apiBaseUrl: String
    get() = when (environment) {
      // PRODUCTION and DEVELOPMENT both return the same API_BASE_URL constant, so switching
      // between them does not change the endpoint.
      Environment.PRODUCTION -> API_BASE_URL
      // The staging host is a literal here rather than a companion constant.
      Environment.STAGING -> "https://api.staging.vendor.example/v1"
      Environment.DEVELOPMENT -> API_BASE_URL
    }

  /**
   * Functions URL: the global proxy URL if set, otherwise the API base URL
   */
  val functionsUrl: String
    get() = proxyURL ?: apiBaseUrl

  /**
   * SelraTor project ID
   */
  val projectId: String
    get() = SELRATOR_PROJECT_ID

  /**
   * These members belong to the class, not to any instance, so they are excluded from the data
   * class's equals, hashCode and copy. Two configs built with equal arguments still compare equal
   * after the proxy or locale changes.
   */
  companion object {
    /** Default API base URL for production */
    const val API_BASE_URL = "https://api.vendor.example/v1"

    /** SelraTor project ID */
    const val SELRATOR_PROJECT_ID = "YOUR_PROJECT_ID"

    /** API version */
    const val API_VERSION = "v1"

    // Global state
    @Volatile
    private var globalLocaleOverride: String? = null

    /**
     * Volatile makes a write from one thread visible to later reads on any thread, such as the
     * read in functionsUrl.
     */
    @Volatile
    private var globalProxyUrl: String? = null

    /**
     * Process-wide locale override
     */
    var localeOverride: String?
      get() = globalLocaleOverride
      set(locale) {
        // Stored as given, with no trimming or validation. In getEffectiveLocale it takes
        // priority: a global "fr-FR" beats a config "de-CH", and clearing it with null falls back
        // to "de-CH".
        globalLocaleOverride = locale
      }

    /**
     * Get effective locale (with global override priority)
     */
    internal fun getEffectiveLocale(configLocale: String?): String? = globalLocaleOverride ?: configLocale

    /**
     * Proxy URL to route all API traffic through
     */
    var proxyURL: String?
      get() = globalProxyUrl
      set(url) {
        // Strip trailing slash
        globalProxyUrl = url?.trimEnd('/')
      }
  }
}
