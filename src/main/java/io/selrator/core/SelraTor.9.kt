package io.selrator.core

import android.content.Context
import android.util.Log
import io.selrator.core.models.AccessCheckResponse
import io.selrator.core.models.AccessRestrictionListener
import io.selrator.core.models.LogInResult
import io.selrator.core.models.RestrictionDetails
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SelraTor {

    private var container: DependencyContainer? = null
    private var isConfigured = false
    private val registeredModules = mutableListOf<SelraTorModule>()
    private var currentUserId: String? = null

    private var sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Listener for access restriction events.
     * Set this to handle when a user is restricted.
     */
    @JvmStatic
    var accessRestrictionListener: AccessRestrictionListener? = null

    interface WebViewPoolManagerInterface {
        fun initialize(
            context: Context,
            placements: List<PlacementConfig>,
            apiKey: String,
            onReady: () -> Unit,
        )

        fun isPreloaded(paywallId: String): Boolean

        fun releaseAll()
    }

    /**
     * 设置 obfuscatedProfileId，空白 ID 视为 null。
     */
    @JvmStatic
    fun setObfuscatedProfileId(profileId: String?) {
        container?.purchaseManager?.setObfuscatedProfileId(profileId?.takeIf { it.isNotBlank() })
    }

    /**
     * Gets the currently configured SDK configuration.
     *
     * @return The SelraTorConfig if SDK is configured, null otherwise
     */
    @JvmStatic
    fun getConfig(): SelraTorConfig? = container?.config

    /**
     * Gets the config from the dependency container (internal use).
     *
     * @return The SelraTorConfig if SDK is configured, null otherwise
     */
    internal fun getConfigInternal(): SelraTorConfig? = container?.config

    // ==================== Consent 管理 ====================

    /**
     * 设置所在地区是否要求用户同意。
     */
    @JvmStatic
    fun setConsentRequired(required: Boolean) {
        ConsentManager.setConsentRequired(required)
    }

    /**
     * 设置用户是否已同意。
     */
    @JvmStatic
    fun setConsentGiven(given: Boolean) {
        ConsentManager.setConsentGiven(given)
    }

    /**
     * 查询当前用户是否已同意。
     */
    @JvmStatic
    fun hasConsent(): Boolean = ConsentManager.hasConsent

    // ==================== Cache ====================

    @JvmStatic
    fun clearCache() {
        val c = container
        c?.paywallManager?.clearCache()
        c?.customerManager?.clearCache()
        c?.offeringManager?.invalidateCache()
        c?.trialEligibilityManager?.invalidateCache()
        c?.surveyManager?.clearCache()
        c?.webViewPoolManager?.releaseAll()
        c?.cacheManager?.clearAll()
        // 清理 Compose 层元素状态
        try {
            val cls = Class.forName("io.selrator.compose.ui.PaywallStateManager")
            val instance = cls.getField("INSTANCE").get(null)
            cls.getMethod("clearAll").invoke(instance)
        } catch (_: Throwable) { /* compose optional */ }
        // 清理模块缓存
        registeredModules.forEach { it.clearCache() }
        if (c?.config?.enableLogging == true) {
            Log.d("SelraTor", "SelraTor cache cleared (memory + disk + module caches + element state)")
        }
    }

    // ==================== Internal Container Access (bridge) ====================

    /**
     * Gets the cache manager, or null if not configured.
     */
    @JvmStatic
    fun getCacheManager(): CacheManagerInterface? {
        return container?.cacheManager
    }

    /**
     * Returns the SelraTor SDK singleton instance.
     * Throws if SDK has not been configured.
     */
    @JvmStatic
    fun getInstance(): SelraTor {
        if (!isConfigured) throw IllegalStateException("SelraTor SDK not configured. Call configure() first.")
        return this
    }

    // ==================== User Access Check ====================

    /**
     * 主动检查用户是否可访问应用。
     *
     * 如果用户被限制（restricted），自动触发 [AccessRestrictionListener]。
     *
     * @param appUserId 用户 ID，为空时使用当前登录用户
     * @return 访问检查结果
     */
    @JvmStatic
    suspend fun checkUserAccess(
        appUserId: String? = null,
    ): Result<AccessCheckResponse> {
        val uid = appUserId ?: currentUserId
            ?: return Result.success(AccessCheckResponse(accessAllowed = true, message = "No user ID — defaulting to allow"))

        val c = container
            ?: return Result.success(AccessCheckResponse(accessAllowed = true, message = "SDK not configured — defaulting to allow"))

        try {
            val api = c.apiClient
            val response = api.checkUserAccess(null, uid)

            val bizData = response.getOrNull()
            if (bizData == null) {
                return Result.success(AccessCheckResponse(accessAllowed = true, message = "Network error — defaulting to allow"))
            }

            // 业务数据可能包在 "data" 字段中，否则直接使用顶层数据
            val dataMap = bizData["data"] as? Map<*, *> ?: bizData
            val accessAllowed = (dataMap["access_allowed"] as? Boolean) ?: true
            val restrictionMap = dataMap["restriction"] as? Map<*, *>

            val result = if (restrictionMap != null && !accessAllowed) {
                val reason = restrictionMap["reason"] as? String ?: "unknown"
                val since = restrictionMap["since"] as? String ?: ""
                val message = restrictionMap["message"] as? String ?: "Access restricted"

                val restriction = RestrictionDetails(
                    reason = reason,
                    since = since,
                    message = message,
                )
                AccessCheckResponse(
                    accessAllowed = false,
                    restriction = restriction,
                    message = restriction.message,
                )
            } else {
                AccessCheckResponse(
                    accessAllowed = true,
                    message = bizData["message"] as? String,
                )
            }

            // 如果用户被限制，通知监听器
            if (!result.accessAllowed) {
                val listener = accessRestrictionListener
                if (listener != null) {
                    listener.onAccessRestricted(
                        reason = result.restriction?.reason,
                        message = result.restriction?.message ?: "Access restricted",
                    )
                }
                getDelegate()?.onAnalyticsEvent(SelraTorAnalyticsEvent(
                    name = "user_access_restricted",
                    properties = mapOf(
                        "reason" to (result.restriction?.reason ?: "unknown"),
                        "app_user_id" to uid,
                    )
                ))
            }

            return Result.success(result)
        } catch (e: Exception) {
            if (c.config.enableLogging) {
                Log.w("SelraTor", "checkUserAccess failed, defaulting to allow: ${e.message}")
            }
            return Result.success(AccessCheckResponse(accessAllowed = true, message = "Error — defaulting to allow"))
        }
    }

    /**
     * 回调模式的 checkUserAccess。
     *
     * @param appUserId 用户 ID，为空时使用当前登录用户
     * @param callback 回调函数，接收 AccessCheckResponse。
     *        response.accessAllowed == false → 用户被限制。
     */
    @JvmStatic
    fun checkUserAccess(
        appUserId: String? = null,
        callback: (AccessCheckResponse) -> Unit,
    ) {
        sdkScope.launch {
            val result = checkUserAccess(appUserId)
            val checkResponse = result.getOrNull() ?: AccessCheckResponse(accessAllowed = true, message = "Error — defaulting to allow")
            withContext(Dispatchers.Main) { callback(checkResponse) }
        }
    }

    /**
     * 一站式初始化：登录 + 检查访问状态。
     *
     * ```kotlin
     * val (customer, access) = SelraTor.initializeWithUser("user-id-123")
     * if (!access.accessAllowed) {
     *     // 用户被限制
     * }
     * ```
     *
     * @param appUserId 用户 ID
     * @return (LogInResult, AccessCheckResponse) 元组
     */
    @JvmStatic
    suspend fun initializeWithUser(appUserId: String): Pair<Result<LogInResult>, AccessCheckResponse> {
        // 1. 登录
        val customerResult = logIn(appUserId)
        // 2. 检查访问状态
        val accessResult = checkUserAccess(appUserId)
        val accessResponse = accessResult.getOrNull() ?: AccessCheckResponse(accessAllowed = true, message = "Error — defaulting to allow")

        // 如果用户被限制，记录日志
        if (!accessResponse.accessAllowed) {
            val config = container?.config
            if (config?.enableLogging == true) {
                Log.w("SelraTor", "User $appUserId is restricted: ${accessResponse.restriction?.reason}")
            }
        }

        return Pair(customerResult, accessResponse)
    }
}
