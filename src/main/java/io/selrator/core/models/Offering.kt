/*
 * Groups purchasable packages with display text, flags, metadata and an optional paywall. Lookups
 * scan the package list by identifier or by type.
 */
package io.selrator.core.models

data class Offering(
    val id: String,
    val identifier: String,
    val displayName: String,
    val description: String? = null,
    val isCurrent: Boolean = false,
    val isDefault: Boolean = false,
    val packages: List<Package>,
    val metadata: Map<String, Any>? = null,
    val paywall: PaywallConfiguration? = null
) {
    fun getPackage(identifier: String): Package? {
        // Returns the first match, so a duplicate identifier or type hides later packages. Returns
        // null when nothing matches.
        return packages.find { it.identifier == identifier }
    }

    fun getPackage(type: PackageType): Package? {
        return packages.find { it.packageType == type }
    }

    /**
     * Each shortcut reruns the type search on every access.
     */
    val monthly: Package? get() = getPackage(PackageType.MONTHLY)
    val annual: Package? get() = getPackage(PackageType.ANNUAL)
    val lifetime: Package? get() = getPackage(PackageType.LIFETIME)
    val weekly: Package? get() = getPackage(PackageType.WEEKLY)
}
