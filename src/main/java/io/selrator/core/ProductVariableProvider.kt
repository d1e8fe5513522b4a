/*
 * Turns a list of store packages into flat maps of template variables for paywall text, keyed like
 * "product.price". getVariablesForPackage is the single builder. getVariablesForProduct,
 * getSelectedProductVariables, getAllProductVariables and getConvenienceVariables all call it and
 * only rename the keys under other prefixes. The eligibility map and the two display modes given
 * to the constructor are read on every build to decide whether the free-trial and intro-offer keys
 * report an offer. Private helpers format amounts with the default locale and derive weekly and
 * yearly prices and trial phrases from period lengths in days.
 */
package io.selrator.core

import io.selrator.core.models.OfferDisplayMode
import io.selrator.core.models.Offering
import io.selrator.core.models.Package
import io.selrator.core.models.StoreProduct
import io.selrator.core.models.SubscriptionPeriod
import io.selrator.core.models.TrialEligibility

/**
 * Provides product variables for paywall interpolation.
 *
 * This class extracts localized price strings, subscription period information,
 * trial eligibility, and UI strings from Package objects and formats them
 * for use in paywall templates.
 *
 * ## Usage
 *
 * ```kotlin
 * // Create provider from an offering
 * val provider = ProductVariableProvider.fromOffering(currentOffering)
 *
 * // Get variables for the first product
 * val vars = provider.getVariablesForProduct(0)
 * // vars["product.price"] = "$9.99/month"
 * // vars["product.period"] = "1 month"
 *
 * // Get all variables for all products
 * val allVars = provider.getAllProductVariables()
 * // allVars["products.0.price"] = "$9.99/month"
 * // allVars["products.1.price"] = "$99.99/year"
 * ```
 *
 * ## Available Variables
 *
 * For each product, the following variables are available (prefixed with `product.`):
 * - `identifier` - Package identifier
 * - `packageType` - Package type (lifetime, annual, monthly, etc.)
 * - `price` - Localized price string with currency symbol
 * - `rawPrice` - Numeric price value
 * - `currencyCode` - ISO 4217 currency code
 * - `currencySymbol` - Currency symbol only (e.g., "$")
 * - `title` - Product title from store
 * - `description` - Product description
 * - `period` - Subscription period formatted (e.g., "1 month", "1 year")
 * - `periodShort` - Short period format (e.g., "mo", "yr")
 * - `periodDays` - Total period in days
 * - `periodUnit` - Period unit name in lowercase
 * - `periodValue` - Number of period units
 * - `dailyPrice` - Calculated daily cost equivalent
 * - `weeklyPrice` - Calculated weekly cost equivalent
 * - `monthlyPrice` - Calculated monthly cost equivalent
 * - `yearlyPrice` - Calculated yearly cost equivalent
 * - `rawDailyPrice` - Numeric daily price value
 * - `rawWeeklyPrice` - Numeric weekly price value
 * - `rawMonthlyPrice` - Numeric monthly price value
 * - `rawYearlyPrice` - Numeric yearly price value
 * - `hasFreeTrial` - Whether product has a free trial available (respects display mode and eligibility)
 * - `trialPeriod` - Free trial period (e.g., "7 days")
 * - `trialPeriodDays` - Free trial period in days
 * - `trialPeriodText` - Formatted for sentences (e.g., "7-day free trial")
 * - `isTrialEligible` - Whether user is eligible for trial (mirrors hasFreeTrial)
 * - `hasIntroOffer` - Whether product has intro offer (respects display mode and eligibility)
 * - `introPrice` - Intro offer price string (formatted with currency)
 * - `introPriceRaw` - Intro offer price numeric value
 * - `introPeriod` - Intro offer duration (e.g., "3 months")
 * - `isSubscription` - Whether product is a subscription
 *
 * For user eligibility (prefixed with `user.`):
 * - `isEligibleForIntro` - Whether user is eligible for any intro offers
 * - `hasUsedTrial` - Whether user has already used a trial
 * - `isEligibleForPromo` - Whether user can receive promotional offers (currently always false)
 *
 * For combined offer status (prefixed with `offer.`):
 * - `hasAnyOffer` - Whether user has any offer available (trial or intro after filtering)
 * - `type` - Best available offer type: "free_trial", "intro", or "none"
 *
 * ## Display Mode Filtering
 *
 * The provider accepts optional display mode parameters to control offer visibility:
 * - `AUTOMATIC`: Show if user is eligible (default)
 * - `ALWAYS`: Always show if exists on store product
 * - `NEVER`: Never show in paywall
 *
 * ## Eligibility Integration
 *
 * Pass a trial eligibility map to enable eligibility-specific variables:
 *
 * ```kotlin
 * // Pass a map of product ID to trial eligibility with display modes
 * val provider = ProductVariableProvider.fromOffering(
 *     offering,
 *     eligibility,
 *     showIntroPrice = OfferDisplayMode.AUTOMATIC,
 *     showFreeTrial = OfferDisplayMode.AUTOMATIC
 * )
 * ```
 *
 * When eligibility is provided and display mode is `AUTOMATIC`, offer availability
 * variables respect whether the user is eligible.
 *
 * ## Multi-Product Support
 *
 * Products are indexed starting from 0. Multi-product variables follow the pattern:
 * - `products.0.price` - First product (index 0)
 * - `products.1.price` - Second product (index 1)
 * - etc.
 *
 * @property packages List of packages to provide variables for
 * @property trialEligibility Optional map of product ID to trial eligibility from store
 * @property showIntroPrice Display mode for intro offers in paywall
 * @property showFreeTrial Display mode for free trials in paywall
 */
class ProductVariableProvider(
    private val packages: List<Package>,
    private val trialEligibility: Map<String, TrialEligibility>? = null,
    private val showIntroPrice: OfferDisplayMode = OfferDisplayMode.AUTOMATIC,
    private val showFreeTrial: OfferDisplayMode = OfferDisplayMode.AUTOMATIC
) {

    companion object {
        /**
         * Creates a ProductVariableProvider from an Offering.
         *
         * @param offering The offering containing packages
         * @param trialEligibility Optional map of product ID to trial eligibility from store
         * @param showIntroPrice Display mode for intro offers in paywall
         * @param showFreeTrial Display mode for free trials in paywall
         * @return A new ProductVariableProvider instance
         */
        fun fromOffering(
            offering: Offering,
            trialEligibility: Map<String, TrialEligibility>? = null,
            showIntroPrice: OfferDisplayMode = OfferDisplayMode.AUTOMATIC,
            showFreeTrial: OfferDisplayMode = OfferDisplayMode.AUTOMATIC
        ): ProductVariableProvider {
            // Packages are kept in the offering's order, so index 0, 1 and so on in the other
            // methods follow that order.
            return ProductVariableProvider(
                packages = offering.packages,
                trialEligibility = trialEligibility,
                showIntroPrice = showIntroPrice,
                showFreeTrial = showFreeTrial
            )
        }
    }

    /**
     * Gets template variables for a specific product by index.
     *
     * @param index The product index (0-based)
     * @return Map of variable keys to values, or empty map if index out of range
     */
    fun getVariablesForProduct(index: Int): Map<String, Any> {
        // A negative or too-large index gives an empty map rather than throwing, so templates see
        // no keys at all for that slot.
        val pkg = packages.getOrNull(index) ?: return emptyMap()
        return getVariablesForPackage(pkg)
    }

    /**
     * Gets template variables for a specific package.
     *
     * @param pkg The Package to extract variables from
     * @return Map of variable keys to values
     */
    fun getVariablesForPackage(pkg: Package): Map<String, Any> {
        val product = pkg.storeProduct
        // The eligibility lookup uses the store product id, and falls back to the package
        // identifier only when there is no store product. A map keyed by package identifier
        // therefore misses every package that has a store product.
        val eligibility = trialEligibility?.get(product?.productId ?: pkg.identifier)

        // Every key is put at most once per build, so the map holds exactly one value per variable
        // name.
        return buildMap {
            // Basic package info
            put("product.identifier", pkg.identifier)
            // The enum name is lowercased, e.g. ANNUAL becomes "annual". getConvenienceVariables
            // uses the same rule to build its type prefixes.
            put("product.packageType", pkg.packageType.name.lowercase())

            // Which keys exist depends on this branch. The placeholder branch below sets only a
            // subset.
            if (product != null) {
                // Price information
                put("product.price", product.priceString)
                put("product.rawPrice", product.price)
                put("product.currencyCode", product.currencyCode)
                put("product.currencySymbol", getCurrencySymbol(product.currencyCode))
                put("product.title", product.title)
                put("product.description", product.description)

                // Subscription period
                product.subscriptionPeriod?.let { period ->
                    put("product.period", period.toDisplayString())
                    put("product.periodShort", period.toShortString())
                    put("product.periodDays", period.totalDays)
                    put("product.periodUnit", period.unit.name.lowercase())
                    put("product.periodValue", period.value)
                }

                // Daily/weekly/monthly/yearly equivalents for comparison
                put("product.dailyPrice", formatPrice(product.dailyPrice(), product.currencyCode))
                // Weekly and yearly values come from the private helpers in this class, while
                // daily and monthly come from StoreProduct's own methods. Each pair is computed
                // twice: once formatted and once raw.
                put("product.weeklyPrice", formatPrice(calculateWeeklyPrice(product), product.currencyCode))
                put("product.monthlyPrice", formatPrice(product.monthlyEquivalent(), product.currencyCode))
                put("product.yearlyPrice", formatPrice(calculateYearlyPrice(product), product.currencyCode))

                put("product.rawDailyPrice", product.dailyPrice())
                put("product.rawWeeklyPrice", calculateWeeklyPrice(product))
                put("product.rawMonthlyPrice", product.monthlyEquivalent())
                put("product.rawYearlyPrice", calculateYearlyPrice(product))

                // Apply display mode filtering for free trial
                // if eligibility is provided, user must also be eligible for trial to display
                val freeTrialPeriod = product.freeTrialPeriod
                // When there is no map, or no entry for this product, eligibility defaults to
                // true. With AUTOMATIC and no eligibility data, every existing trial or intro
                // offer is shown.
                val introPrice = product.introductoryPrice

                // Check if user is eligible (if eligibility map provided)
                val isEligible = eligibility?.isEligible ?: true

                // The order of cases matters: a missing trial wins over any mode, and NEVER and
                // ALWAYS are checked before the eligibility rule. For example, an ALWAYS mode with
                // an ineligible user still yields the trial period.
                val effectiveFreeTrial = when {
                    freeTrialPeriod == null -> null
                    showFreeTrial == OfferDisplayMode.NEVER -> null
                    showFreeTrial == OfferDisplayMode.ALWAYS -> freeTrialPeriod
                    // AUTOMATIC: include only if user is eligible
                    else -> if (isEligible) freeTrialPeriod else null
                }

                // Follows the same rules as the trial filter but with showIntroPrice. The single
                // isEligible flag gates both offers, so one ineligible entry hides both under
                // AUTOMATIC.
                val effectiveIntroPrice = when {
                    introPrice == null -> null
                    showIntroPrice == OfferDisplayMode.NEVER -> null
                    showIntroPrice == OfferDisplayMode.ALWAYS -> introPrice
                    // AUTOMATIC: include only if user is eligible
                    else -> if (isEligible) introPrice else null
                }

                // Free trial info (filtered by display mode and eligibility)
                val hasFreeTrial = effectiveFreeTrial != null
                put("product.hasFreeTrial", hasFreeTrial)
                // When no trial is shown, the keys are still set to empty text and zero, so
                // templates in this branch always find them.
                if (effectiveFreeTrial != null) {
                    put("product.trialPeriod", effectiveFreeTrial.toDisplayString())
                    put("product.trialPeriodDays", effectiveFreeTrial.totalDays)
                    put("product.trialPeriodText", formatTrialPeriod(effectiveFreeTrial))
                } else {
                    put("product.trialPeriod", "")
                    put("product.trialPeriodDays", 0)
                    put("product.trialPeriodText", "")
                }

                // Trial eligibility mirrors the filtered free trial visibility
                val isEligibleForTrial = hasFreeTrial
                // This is not the raw eligibility flag. It equals hasFreeTrial after filtering, so
                // an eligible user with no trial on the product gets false.
                put("product.isTrialEligible", isEligibleForTrial)

                // Introductory offer (filtered by display mode and eligibility)
                val hasIntroOffer = effectiveIntroPrice != null
                put("product.hasIntroOffer", hasIntroOffer)
                if (effectiveIntroPrice != null) {
                    put("product.introPrice", effectiveIntroPrice.priceString)
                    put("product.introPriceRaw", effectiveIntroPrice.price)
                    put("product.introPeriod", effectiveIntroPrice.period.toDisplayString())
                } else {
                    // The same empty defaults apply for the intro offer, with the raw price as
                    // 0.0.
                    put("product.introPrice", "")
                    put("product.introPriceRaw", 0.0)
                    put("product.introPeriod", "")
                }

                // User eligibility summary
                val isEligibleForIntro = isEligibleForTrial || hasIntroOffer
                // This is the only value read straight from the eligibility entry without
                // display-mode filtering. It is false when there is no data.
                val hasUsedTrial = eligibility?.hasUsedTrial ?: false
                // Promo eligibility is not reported separately
                val isEligibleForPromo = false

                // user.isEligibleForIntro and offer.hasAnyOffer are the same expression of the two
                // filtered flags, so they always agree.
                put("user.isEligibleForIntro", isEligibleForIntro)
                put("user.hasUsedTrial", hasUsedTrial)
                put("user.isEligibleForPromo", isEligibleForPromo)

                // Combined offer status (simplified for user convenience)
                val hasAnyOffer = isEligibleForTrial || hasIntroOffer
                put("offer.hasAnyOffer", hasAnyOffer)
                // Priority: free trial > intro price > none
                val offerType = when {
                    // The free trial takes priority. A product showing both a trial and an intro
                    // offer reports "free_trial".
                    isEligibleForTrial -> "free_trial"
                    hasIntroOffer -> "intro"
                    else -> "none"
                }
                put("offer.type", offerType)

                // Subscription status
                put("product.isSubscription", product.isSubscription)
            } else {
                // No store product available (placeholder/preview mode)
                put("product.price", "")
                // Placeholder values assume USD. Only these keys are set here, so lookups for
                // periodUnit, dailyPrice, trialPeriod, introPrice, user.* or offer.* find no entry
                // for a package without a store product.
                put("product.rawPrice", 0.0)
                put("product.currencyCode", "USD")
                put("product.currencySymbol", "$")
                put("product.title", "")
                put("product.description", "")
                put("product.period", "")
                put("product.periodShort", "")
                put("product.periodDays", 0)
                put("product.hasFreeTrial", false)
                put("product.isTrialEligible", false)
                put("product.hasIntroOffer", false)
                put("product.isSubscription", false)
            }
        }
    }

    /**
     * Gets all template variables for use as selectedProduct.
     *
     * @param selectedIndex The index of the selected product (0-based)
     * @return Map with "selectedProduct." prefixed keys
     */
    fun getSelectedProductVariables(selectedIndex: Int): Map<String, Any> {
        // replace swaps every "product." occurrence. The user.* and offer.* keys contain none, so
        // they pass through unchanged; for example "offer.type" stays "offer.type" and is not
        // renamed to "selectedProduct.offer.type".
        return getVariablesForProduct(selectedIndex).mapKeys { (key, _) ->
            key.replace("product.", "selectedProduct.")
        }
    }

    /**
     * Gets all product variables for all products, indexed by position.
     *
     * The variables are keyed as `products.0.`, `products.1.`, etc. to match
     * the offerings template format.
     *
     * @return Map of variable keys to values for all products
     */
    fun getAllProductVariables(): Map<String, Any> {
        return buildMap {
            // Each package's keys are namespaced by its position, so packages never overwrite each
            // other.
            packages.forEachIndexed { index, pkg ->
                val productVars = getVariablesForPackage(pkg)
                // Rename product.* to products.{index}.*
                productVars.forEach { (key, value) ->
                    val suffix = key.removePrefix("product.")
                    // removePrefix changes only keys that start with "product.". The user.* and
                    // offer.* keys keep their prefix, giving names like "products.1.offer.type"
                    // next to "products.1.price".
                    put("products.$index.$suffix", value)
                }
            }
        }
    }

    /**
     * Gets convenience shorthand variables for premium plan UI elements.
     *
     * Maps packages to conventional slot names:
     * - primary - First package (typically the main CTA)
     * - secondary - Second package (typically the alternative option)
     * - annual - Package with ANNUAL type
     * - monthly - Package with MONTHLY type
     * - weekly - Package with WEEKLY type
     * - lifetime - Package with LIFETIME type
     *
     * @return Map with shorthand keys like "primary.price", "annual.period", etc.
     */
    fun getConvenienceVariables(): Map<String, Any> {
        // primary and secondary are the first two packages by position. Type keys are added
        // afterwards under separate prefixes, so a package can appear under both, e.g.
        // "primary.price" and "annual.price".
        return buildMap {
            // Map primary and secondary (first and second packages)
            packages.getOrNull(0)?.let { pkg ->
                val pkgVars = getVariablesForPackage(pkg)
                pkgVars.forEach { (key, value) ->
                    val suffix = key.removePrefix("product.")
                    put("primary.$suffix", value)
                }
            }

            packages.getOrNull(1)?.let { pkg ->
                val pkgVars = getVariablesForPackage(pkg)
                pkgVars.forEach { (key, value) ->
                    val suffix = key.removePrefix("product.")
                    put("secondary.$suffix", value)
                }
            }

            // Map by package type
            packages.forEach { pkg ->
                val typeKey = pkg.packageType.name.lowercase()
                // Two packages of the same type write the same keys, and the later one in the list
                // overwrites the earlier. The variables are rebuilt for every package even when
                // the same package was already used for primary or secondary.
                val pkgVars = getVariablesForPackage(pkg)
                pkgVars.forEach { (key, value) ->
                    val suffix = key.removePrefix("product.")
                    put("$typeKey.$suffix", value)
                }
            }
        }
    }

    // MARK: - Helpers

    private fun getCurrencySymbol(currencyCode: String): String {
        return try {
            // Currency.getInstance throws for a code that is not a valid ISO 4217 code, which
            // falls back to "$". The symbol is the one for the default locale, so it can differ
            // from the store's priceString.
            java.util.Currency.getInstance(currencyCode).symbol
        } catch (e: Exception) {
            "$" // Default fallback
        }
    }

    private fun formatPrice(price: Double, currencyCode: String): String {
        return try {
            // The format follows the device's default locale, with the currency set from the
            // product's code. For example, 9.99 with "USD" in a US locale gives "$9.99".
            val formatter = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.getDefault())
            formatter.currency = java.util.Currency.getInstance(currencyCode)
            // If the currency code is rejected, the fallback always uses "$" and two decimals,
            // whatever the real currency is.
            formatter.format(price)
        } catch (e: Exception) {
            "$${String.format("%.2f", price)}"
        }
    }

    private fun calculateWeeklyPrice(product: StoreProduct): Double {
        // A product with no subscription period, such as a one-time or lifetime purchase, returns
        // its full price as the weekly value. The same applies to a zero-day period, which also
        // avoids dividing by zero.
        val period = product.subscriptionPeriod ?: return product.price
        val totalDays = period.totalDays
        if (totalDays <= 0) return product.price
        // The price is spread evenly per day, then scaled to a week. Example: 9.99 over a 30-day
        // period is 0.333 per day, giving about 2.33.
        return (product.price / totalDays) * 7
    }

    private fun calculateYearlyPrice(product: StoreProduct): Double {
        val period = product.subscriptionPeriod ?: return product.price
        val totalDays = period.totalDays
        if (totalDays <= 0) return product.price
        // Uses the same per-day spread as the weekly value, with 365 days. Example: 9.99 over 30
        // days gives about 121.55; a 365-day period returns its own price.
        return (product.price / totalDays) * 365
    }

    private fun formatTrialPeriod(period: SubscriptionPeriod): String {
        // Cases are tried top to bottom, so the exact matches win first. Example traces: 3 gives
        // "3-day", 21 gives "3-week", 60 gives "2-month", 10 gives "10-day".
        return when {
            period.totalDays == 1 -> "1-day free trial"
            period.totalDays == 7 -> "7-day free trial"
            period.totalDays == 14 -> "2-week free trial"
            period.totalDays == 30 || period.totalDays == 31 -> "1-month free trial"
            period.totalDays < 7 -> "${period.totalDays}-day free trial"
            // The week rule runs before the month rule, so any multiple of 7 reads as weeks. For
            // example, 210 days gives "30-week free trial", not "7-month free trial".
            period.totalDays % 7 == 0 -> "${period.totalDays / 7}-week free trial"
            period.totalDays % 30 == 0 -> "${period.totalDays / 30}-month free trial"
            else -> "${period.totalDays}-day free trial"
        }
    }
}
