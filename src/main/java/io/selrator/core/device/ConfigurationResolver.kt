/*
 * Chooses which authored paywall layout to show on this Android device and how much to scale it.
 * detectDeviceCategory reads the Resources configuration to classify the screen. findNearestConfig
 * then looks for an authored slot for that category, or walks a fixed fallback chain.
 * resolveConfiguration runs both steps. When the served layout comes from another category, it
 * also computes a scale factor against that category's reference size in dp.
 */
package io.selrator.core.device

import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import io.selrator.core.models.PaywallConfiguration
import kotlin.math.max
import kotlin.math.min

/**
 * Device fit resolver: picks the right `PaywallConfiguration` for the
 * caller's device class, falling back along a per-category chain.
 *
 * `calculateScaleFactor` returns `min(widthRatio, heightRatio)` against the
 * device-category reference dimensions.
 */
object ConfigurationResolver {

    /**
     * Reference dimensions per category.
     */
    private val referenceDimensions: Map<DeviceCategory, DeviceSize> = mapOf(
        DeviceCategory.PHONE_PORTRAIT to DeviceSize(390, 844),
        DeviceCategory.PHONE_LANDSCAPE to DeviceSize(844, 390),
        DeviceCategory.XL_PHONE_PORTRAIT to DeviceSize(430, 932),
        DeviceCategory.XL_PHONE_LANDSCAPE to DeviceSize(932, 430),
        DeviceCategory.TABLET_PORTRAIT to DeviceSize(820, 1180),
        DeviceCategory.TABLET_LANDSCAPE to DeviceSize(1180, 820),
        DeviceCategory.DESKTOP_WEB to DeviceSize(1920, 1080),
        DeviceCategory.SINGLE to DeviceSize(390, 844),
    )

    /**
     * Detect the current device category from an Android `Resources` instance.
     *
     * A screen layout size of LARGE or above counts as a tablet. Otherwise a
     * phone with `max(screenWidthDp, screenHeightDp) >= 900` counts as an XL
     * phone. Orientation picks the portrait or landscape variant.
     */
    fun detectDeviceCategory(resources: Resources): DeviceCategory {
        val config = resources.configuration
        val metrics: DisplayMetrics = resources.displayMetrics
        @Suppress("DEPRECATION")
        val widthDp = config.screenWidthDp
        @Suppress("DEPRECATION")
        val heightDp = config.screenHeightDp
        // Any orientation other than portrait, including undefined, is treated as landscape.
        val isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT

        // Tablet detection — screen size LARGE (screenLayoutSize >= 3).
        val isTablet = (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

        // The tablet check runs first, so a large screen never lands in the XL phone categories.
        // DESKTOP_WEB and SINGLE are never detected here.
        if (isTablet) {
            return if (isPortrait) DeviceCategory.TABLET_PORTRAIT else DeviceCategory.TABLET_LANDSCAPE
        }

        // XL-phone threshold: max(width, height) >= 900dp.
        val maxDp = max(widthDp, heightDp)
        // For example, 430x932 dp gives a max of 932, so an XL phone; 390x844 dp gives 844, so a
        // regular phone.
        if (maxDp >= 900) {
            return if (isPortrait) DeviceCategory.XL_PHONE_PORTRAIT else DeviceCategory.XL_PHONE_LANDSCAPE
        }

        return if (isPortrait) DeviceCategory.PHONE_PORTRAIT else DeviceCategory.PHONE_LANDSCAPE
    }

    /**
     * Pick the best-fit [PaywallConfiguration] from [multiConfig] for the
     * supplied [targetCategory]. Returns the chosen config, the source
     * category it came from and whether it is an exact fit. Null means no
     * config survived any fallback.
     */
    fun findNearestConfig(
        multiConfig: MultiPaywallConfig,
        targetCategory: DeviceCategory,
    ): Triple<PaywallConfiguration, DeviceCategory, Boolean>? {
        // SINGLE is a catch-all — if neither phone portrait nor tablet
        // portrait is authored, every device resolves to SINGLE 1:1.
        if (multiConfig.single != null &&
            multiConfig.phonePortrait == null &&
            multiConfig.tabletPortrait == null
        ) {
            // This runs before the direct match. A config with single and phoneLandscape but no
            // phonePortrait or tabletPortrait still serves single to a landscape phone, reported
            // as exact.
            return Triple(multiConfig.single, DeviceCategory.SINGLE, true)
        }

        // Direct match.
        getConfig(multiConfig, targetCategory)?.let {
            return Triple(it, targetCategory, true)
        }

        // Fallback chain — family-priority.
        val fallbackChains = mapOf(
            DeviceCategory.PHONE_PORTRAIT to listOf(
                DeviceCategory.PHONE_LANDSCAPE,
                DeviceCategory.SINGLE,
            ),
            DeviceCategory.PHONE_LANDSCAPE to listOf(
                DeviceCategory.PHONE_PORTRAIT,
                DeviceCategory.SINGLE,
            ),
            DeviceCategory.XL_PHONE_PORTRAIT to listOf(
                DeviceCategory.PHONE_PORTRAIT,
                DeviceCategory.XL_PHONE_LANDSCAPE,
                DeviceCategory.PHONE_LANDSCAPE,
                DeviceCategory.SINGLE,
            ),
            DeviceCategory.XL_PHONE_LANDSCAPE to listOf(
                DeviceCategory.PHONE_LANDSCAPE,
                DeviceCategory.XL_PHONE_PORTRAIT,
                DeviceCategory.PHONE_PORTRAIT,
                DeviceCategory.SINGLE,
            ),
            DeviceCategory.TABLET_PORTRAIT to listOf(
                DeviceCategory.XL_PHONE_PORTRAIT,
                DeviceCategory.PHONE_PORTRAIT,
                DeviceCategory.TABLET_LANDSCAPE,
                DeviceCategory.SINGLE,
            ),
            DeviceCategory.TABLET_LANDSCAPE to listOf(
                DeviceCategory.XL_PHONE_LANDSCAPE,
                DeviceCategory.PHONE_LANDSCAPE,
                DeviceCategory.TABLET_PORTRAIT,
                DeviceCategory.SINGLE,
            ),
            DeviceCategory.DESKTOP_WEB to listOf(
                DeviceCategory.TABLET_LANDSCAPE,
                DeviceCategory.PHONE_PORTRAIT,
                DeviceCategory.SINGLE,
            ),
        )

        // The first authored slot in chain order wins, and SINGLE is always tried last. A SINGLE
        // target has no chain, so orEmpty yields nothing to try.
        for (fallback in fallbackChains[targetCategory].orEmpty()) {
            getConfig(multiConfig, fallback)?.let {
                return Triple(it, fallback, false)
            }
        }

        // Reached only when neither the target slot nor any slot in its chain is authored.
        return null
    }

    /**
     * Scale factor from the served category's reference dimensions to the
     * actual [toSize].
     */
    fun calculateScaleFactor(fromCategory: DeviceCategory, toSize: DeviceSize): Float {
        // Every category has reference dimensions, so the 1.0 default applies only if the map
        // loses an entry.
        val reference = referenceDimensions[fromCategory] ?: return 1.0f
        val widthScale = toSize.width.toFloat() / reference.width.toFloat()
        val heightScale = toSize.height.toFloat() / reference.height.toFloat()
        // Taking the smaller ratio keeps the layout inside the screen. A phone-portrait layout
        // (390x844) on an 820x1180 tablet gives width 2.10 and height 1.398, so the factor is
        // 1.398.
        return min(widthScale, heightScale)
    }

    /**
     * Convenience — resolve from an Android [Resources] instance. Detects
     * device category + computes scale factor in one call. Returns null only
     * when no config survives the fallback chain.
     */
    fun resolveConfiguration(
        multiConfig: MultiPaywallConfig,
        resources: Resources,
    ): ResolvedConfig? {
        val category = detectDeviceCategory(resources)
        val metrics = resources.displayMetrics
        // Pixels divided by density give dp, truncated; for example, 1080 px at density 2.625
        // gives 411 dp.
        val deviceSize = DeviceSize(
            (metrics.widthPixels / metrics.density).toInt(),
            (metrics.heightPixels / metrics.density).toInt(),
        )
        val result = findNearestConfig(multiConfig, category) ?: return null
        // An exact fit passes neither sourceCategory nor scaleFactor, so those keep
        // ResolvedConfig's defaults.
        return if (result.third) {
            ResolvedConfig(
                config = result.first,
                isExactFit = true,
            )
        } else {
            ResolvedConfig(
                config = result.first,
                isExactFit = false,
                sourceCategory = result.second,
                scaleFactor = calculateScaleFactor(result.second, deviceSize),
            )
        }
    }

    /**
     * The when covers every enum value with no else branch, so adding a DeviceCategory makes this
     * fail to compile until the new slot is mapped.
     */
    private fun getConfig(
        multiConfig: MultiPaywallConfig,
        category: DeviceCategory,
    ): PaywallConfiguration? = when (category) {
        DeviceCategory.SINGLE -> multiConfig.single
        DeviceCategory.PHONE_PORTRAIT -> multiConfig.phonePortrait
        DeviceCategory.PHONE_LANDSCAPE -> multiConfig.phoneLandscape
        DeviceCategory.XL_PHONE_PORTRAIT -> multiConfig.xlPhonePortrait
        DeviceCategory.XL_PHONE_LANDSCAPE -> multiConfig.xlPhoneLandscape
        DeviceCategory.TABLET_PORTRAIT -> multiConfig.tabletPortrait
        DeviceCategory.TABLET_LANDSCAPE -> multiConfig.tabletLandscape
        DeviceCategory.DESKTOP_WEB -> multiConfig.desktopWeb
    }
}
