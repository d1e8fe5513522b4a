/*
 * Holds one customer's subscription state in memory, fetches it from a remote endpoint, and
 * publishes each new value to a replaying stream and an optional listener. fetch picks between the
 * in-memory value and fetchFromNetworkWithFlags according to the policy. That method optionally
 * syncs pending receipts, posts the user id and unwraps a "data" envelope, then parses the result.
 * It then updates currentCustomer, the fetch time, SharedPreferences and subscribers, in that
 * order. Attribute and attribution setters post a partial update and, on success, merge it into
 * the cached value without re-fetching. Disk state is loaded only when restoreFromDiskForUser is
 * called; construction restores nothing.
 */
package io.selrator.managers

import android.util.Log
import io.selrator.core.models.AttributionData
import io.selrator.core.models.CustomerAttributes
import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.EntitlementInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages customer info with in-memory and disk caching.
 */
class CustomerManager(
	private val apiClient: ApiClient,
	private val context: android.content.Context? = null,
) {
	/**
	 * The single in-memory customer that hasEntitlement, the setters and fetch's cache branches
	 * read. It stays null until a network fetch or disk restore succeeds, and clearCache and
	 * invalidateCache set it back to null.
	 */
	var currentCustomer: CustomerInfo? = null
		private set

	/**
	 * Reactive customer info stream. Replays the latest value to new collectors.
	 */
	private val _customerInfoStream = MutableSharedFlow<CustomerInfo>(
		replay = 1,
		extraBufferCapacity = 0,
		onBufferOverflow = BufferOverflow.DROP_OLDEST,
	)
	/**
	 * With replay 1, a collector that subscribes late receives only the most recent CustomerInfo,
	 * never the full history.
	 */
	val customerInfoStream: SharedFlow<CustomerInfo> = _customerInfoStream.asSharedFlow()

	/**
	 * Epoch milliseconds of the last successful network fetch, or the time stored with the disk
	 * entry after a restore. A value of 0 makes every NOT_STALE_CACHED_OR_CURRENT check stale,
	 * because the elapsed time then far exceeds the threshold.
	 */
	private var lastFetchTimeMs: Long = 0

	/** Legacy callback, set through [setCustomerInfoUpdateListener]. */
	private var onCustomerInfoUpdated: ((CustomerInfo) -> Unit)? = null

	/**
	 * Publishes [info] on [customerInfoStream] and to the legacy listener, if any.
	 */
	fun emitCustomerInfo(info: CustomerInfo) {
		// Because replay is 1 with DROP_OLDEST, the buffer always has room, so tryEmit succeeds
		// without suspending and this method can be called from non-suspending code.
		_customerInfoStream.tryEmit(info)
		// The listener runs synchronously on the caller's thread, after the stream emission.
		onCustomerInfoUpdated?.invoke(info)
	}

	/**
	 * restoreFromDisk has an empty body, so a new instance starts with no customer and
	 * lastFetchTimeMs 0 until restoreFromDiskForUser or a fetch runs.
	 */
	init {
		// Restore cached customer info from disk
		restoreFromDisk()
	}

	/**
	 * Use [customerInfoStream] for reactive access instead.
	 */
	@Deprecated("Use customerInfoStream (PUR-142)", ReplaceWith("customerInfoStream"))
	fun setCustomerInfoUpdateListener(listener: ((CustomerInfo) -> Unit)?) {
		// Only one listener is held: a later call replaces the earlier one, and null removes it.
		onCustomerInfoUpdated = listener
	}

	/**
	 * Fetch customer info for a given user, respecting the cache fetch policy.
	 */
	internal suspend fun fetch(
		userId: String,
		fetchPolicy: CacheFetchPolicy = CacheFetchPolicy.CACHED_OR_FETCHED,
		receiptProcessor: ReceiptProcessor? = null,
		skipAssociation: Boolean = false,
	): Result<CustomerInfo> {
		// Read once so that every branch judges the same value, even if a background refresh
		// replaces currentCustomer meanwhile.
		val cached = currentCustomer
		return when (fetchPolicy) {
			// Never touches the network; fails when nothing is cached.
			CacheFetchPolicy.FROM_CACHE_ONLY -> {
				if (cached != null) Result.success(cached)
				else Result.failure(Exception("No cached customer info"))
			}
			CacheFetchPolicy.CACHED_OR_FETCHED -> {
				if (cached != null) {
					// Returns the cached value at once and refreshes in a new scope that is not
					// tied to the caller. The refresh result reaches callers only through
					// currentCustomer and the stream, and its failure is only logged.
					CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
						try { fetchFromNetwork(userId, receiptProcessor) } catch (e: Exception) {
							Log.w("SelraTor.CustomerMgr", "Background customer refresh failed for $userId", e)
						}
					}
					Result.success(cached)
				} else fetchFromNetwork(userId, receiptProcessor)
			}
			CacheFetchPolicy.NOT_STALE_CACHED_OR_CURRENT -> {
				// Fresh means cached and younger than STALE_THRESHOLD_MS. Example: last fetch at
				// 1,000,000 and now 1,250,000 gives 250,000 < 300,000, so the cache is returned;
				// at 1,400,000 the gap is 400,000 and the network is used.
				val isFresh = cached != null && (System.currentTimeMillis() - lastFetchTimeMs) < STALE_THRESHOLD_MS
				// The !! holds because isFresh is true only when cached is non-null.
				if (isFresh) Result.success(cached!!) else fetchFromNetwork(userId, receiptProcessor)
			}
			// Always hits the network; on failure the existing cache is left as it was.
			CacheFetchPolicy.FETCH_CURRENT -> fetchFromNetwork(userId, receiptProcessor)
		}
	}

	private suspend fun fetchFromNetwork(userId: String, receiptProcessor: ReceiptProcessor? = null): Result<CustomerInfo> {
		// Drops the isNewUser flag, keeping only the parsed customer.
		return fetchFromNetworkWithFlags(userId, receiptProcessor).map { it.first }
	}

	/**
	 * Fetch customer info and also return whether the user was newly created (isNewUser flag).
	 */
	internal suspend fun fetchIdentified(userId: String, receiptProcessor: ReceiptProcessor? = null): Result<Pair<CustomerInfo, Boolean>> {
		// Ignores any fetch policy and always goes to the network, with the same cache, disk and
		// stream side effects as fetch.
		return fetchFromNetworkWithFlags(userId, receiptProcessor)
	}

	private suspend fun fetchFromNetworkWithFlags(userId: String, receiptProcessor: ReceiptProcessor? = null): Result<Pair<CustomerInfo, Boolean>> {
		// Sync any pending receipts before fetching
		if (receiptProcessor != null) {
			try {
				// A sync failure does not abort the fetch. Customer info is still requested, so it
				// may not yet reflect those receipts.
				receiptProcessor.processPendingReceipts()
			} catch (e: Exception) {
				Log.w("SelraTor.CustomerMgr", "Pending receipt sync failed before customer fetch for $userId", e)
			}
		}

		return try {
			val body = mapOf("app_user_id" to userId)
			// The request runs on the IO dispatcher, so callers may invoke fetch from the main
			// thread.
			val response = withContext(Dispatchers.IO) {
				apiClient.callEdgeFunction<Map<String, Any?>>("get-customer-info", body)
			}
			if (response.isSuccess) {
				val envelope = response.getOrNull() as? Map<String, Any>
				// A response shaped like {"data": {...}} is unwrapped. If "data" is missing or is
				// not a map, the envelope itself is parsed as the customer. A value that is not a
				// map at all ends in "Customer not found".
				@Suppress("UNCHECKED_CAST")
				val data = (envelope?.get("data") as? Map<String, Any>) ?: envelope
				if (data != null) {
					val customerInfo = parseCustomerInfo(data)
					// A missing or non-Boolean isNewUser counts as false.
					val isNewUser = data["isNewUser"] as? Boolean ?: false
					// State is updated before emitCustomerInfo, so subscribers that read
					// currentCustomer see the new value.
					currentCustomer = customerInfo
					lastFetchTimeMs = System.currentTimeMillis()
					// Stores the raw response map rather than the parsed object, so a restore
					// re-parses it with the same parseCustomerInfo rules. The entry is keyed by
					// the requested userId.
					persistToDisk(userId, data)
					emitCustomerInfo(customerInfo)
					Result.success(Pair(customerInfo, isNewUser))
				} else {
					Result.failure(Exception("Customer not found"))
				}
			} else {
				// A failed response that carries no exception is reported as "Unknown error".
				Result.failure(response.exceptionOrNull() ?: Exception("Unknown error"))
			}
		} catch (e: Exception) {
			// Any thrown exception, including a parse error, becomes a failure, and the cache
			// stays unchanged because the assignments come after parsing.
			Result.failure(e)
		}
	}

	/**
	 * The prefs clear wipes the whole file, so cached entries for every user id are removed, not
	 * only the current one.
	 */
	fun clearCache() {
		currentCustomer = null
		lastFetchTimeMs = 0
		clearDiskCache()
	}

	/**
	 * Returns false when no customer is loaded; the matching itself is done by
	 * CustomerInfo.hasEntitlement.
	 */
	fun hasEntitlement(entitlementId: String): Boolean =
		currentCustomer?.hasEntitlement(entitlementId) == true

	/** Check if a specific product ID is in the active subscriptions list. */
	fun hasActiveSubscription(productId: String): Boolean =
		currentCustomer?.activeSubscriptions?.contains(productId) == true

	/** Set subscriber attributes (email, phone, displayName). */
	suspend fun setAttributes(attributes: Map<String, Any?>): Result<Unit> {
		// The user id comes from the loaded customer, so this fails until a fetch or restore has
		// succeeded.
		val customer = currentCustomer ?: return Result.failure(Exception("No customer loaded"))
		return try {
			val body = mapOf(
				"app_user_id" to customer.userId,
				"attributes" to attributes,
			)
			val response = withContext(Dispatchers.IO) {
				apiClient.callEdgeFunction<Map<String, Any?>>("set-customer-attributes", body)
			}
			if (response.isSuccess) {
				// Update local cache
				val existing = currentCustomer?.attributes ?: CustomerAttributes()
				// Only email, phoneNumber and displayName are merged locally; other keys are
				// posted but not reflected. A non-String value such as null keeps the old local
				// value, so {"email": null} leaves the cached email unchanged.
				val updated = existing.copy(
					email = (attributes["email"] as? String) ?: currentCustomer?.attributes?.email,
					phoneNumber = (attributes["phoneNumber"] as? String) ?: currentCustomer?.attributes?.phoneNumber,
					displayName = (attributes["displayName"] as? String) ?: currentCustomer?.attributes?.displayName,
				)
				// If currentCustomer became null during the request, copy yields null and nothing
				// is stored.
				currentCustomer = currentCustomer?.copy(attributes = updated)
				Result.success(Unit)
			} else {
				Result.failure(response.exceptionOrNull() ?: Exception("Failed to set attributes"))
			}
		} catch (e: Exception) {
			Result.failure(e)
		}
	}

	/** Convenience methods for individual attributes. */
	suspend fun setEmail(email: String): Result<Unit> = setAttributes(mapOf("email" to email))
	suspend fun setPhoneNumber(phoneNumber: String): Result<Unit> = setAttributes(mapOf("phoneNumber" to phoneNumber))
	suspend fun setDisplayName(displayName: String): Result<Unit> = setAttributes(mapOf("displayName" to displayName))

	/** Set attribution data (network/campaign and provider ids). */
	suspend fun setAttribution(data: Map<String, String>): Result<Unit> {
		val customer = currentCustomer ?: return Result.failure(Exception("No customer loaded"))
		return try {
			val body = mapOf(
				"app_user_id" to customer.userId,
				"attribution" to data,
			)
			val response = withContext(Dispatchers.IO) {
				apiClient.callEdgeFunction<Map<String, Any?>>("set-customer-attribution", body)
			}
			if (response.isSuccess) {
				val existing = currentCustomer?.attribution ?: AttributionData()
				// Each field takes the posted value when its key is present and otherwise keeps
				// the old one. mediaSource prefers "media_source" over "mediaSource", which is why
				// setMediaSource sends the snake_case key. Keys not listed here are posted but
				// dropped locally.
				val updated = existing.copy(
					network = data["network"] ?: currentCustomer?.attribution?.network,
					campaign = data["campaign"] ?: currentCustomer?.attribution?.campaign,
					adGroup = data["adGroup"] ?: currentCustomer?.attribution?.adGroup,
					creative = data["creative"] ?: currentCustomer?.attribution?.creative,
					adjustId = data["adjustId"] ?: currentCustomer?.attribution?.adjustId,
					appsflyerId = data["appsflyerId"] ?: currentCustomer?.attribution?.appsflyerId,
					firebaseAppInstanceId = data["firebaseAppInstanceId"] ?: currentCustomer?.attribution?.firebaseAppInstanceId,
					mediaSource = data["media_source"] ?: data["mediaSource"] ?: currentCustomer?.attribution?.mediaSource,
					branchId = data["branchId"] ?: currentCustomer?.attribution?.branchId,
					mparticleId = data["mparticleId"] ?: currentCustomer?.attribution?.mparticleId,
					onesignalId = data["onesignalId"] ?: currentCustomer?.attribution?.onesignalId,
					cleverTapId = data["cleverTapId"] ?: currentCustomer?.attribution?.cleverTapId,
					mixpanelDistinctId = data["mixpanelDistinctId"] ?: currentCustomer?.attribution?.mixpanelDistinctId,
					fbAnonymousId = data["fbAnonymousId"] ?: currentCustomer?.attribution?.fbAnonymousId,
					airshipChannelId = data["airshipChannelId"] ?: currentCustomer?.attribution?.airshipChannelId,
					moEngageAnonymousId = data["moEngageAnonymousId"] ?: currentCustomer?.attribution?.moEngageAnonymousId,
					kochavaId = data["kochavaId"] ?: currentCustomer?.attribution?.kochavaId,
					tenjinId = data["tenjinId"] ?: currentCustomer?.attribution?.tenjinId,
					iterableId = data["iterableId"] ?: currentCustomer?.attribution?.iterableId,
					segmentId = data["segmentId"] ?: currentCustomer?.attribution?.segmentId,
					pushToken = data["pushToken"] ?: currentCustomer?.attribution?.pushToken,
				)
				currentCustomer = currentCustomer?.copy(attribution = updated)
				Result.success(Unit)
			} else {
				Result.failure(response.exceptionOrNull() ?: Exception("Failed to set attribution"))
			}
		} catch (e: Exception) {
			Result.failure(e)
		}
	}

	/** Convenience methods for individual attribution providers. */
	suspend fun setAdjustId(adjustId: String): Result<Unit> = setAttribution(mapOf("adjustId" to adjustId))
	suspend fun setAppsflyerId(appsflyerId: String): Result<Unit> = setAttribution(mapOf("appsflyerId" to appsflyerId))
	suspend fun setFirebaseAppInstanceId(id: String): Result<Unit> = setAttribution(mapOf("firebaseAppInstanceId" to id))

	/**
	 * Force-refresh customer info by clearing cache and re-fetching.
	 */
	suspend fun invalidateCache(): Result<Unit> {
		val userId = currentCustomer?.userId
			?: return Result.failure(Exception("No customer loaded"))

		// Clearing first makes fetch's default CACHED_OR_FETCHED policy take the network path
		// instead of returning the old value.
		currentCustomer = null
		lastFetchTimeMs = 0
		clearDiskCache()

		// Both the customer and the isNewUser flag are discarded; callers read the new state from
		// currentCustomer or the stream. On failure the cache stays empty.
		return fetch(userId).map { Unit }
	}

	/**
	 * Parses leniently: wrong-typed or missing values fall back to defaults instead of throwing,
	 * and most keys accept both camelCase and snake_case spellings.
	 */
	private fun parseCustomerInfo(data: Map<String, Any?>): CustomerInfo {
		val rawEntitlements = data["entitlements"] as? List<*> ?: emptyList<Any>()
		// Entries that are not maps or lack a String identifier are dropped. A missing isActive
		// defaults to true, unlike the other booleans, which default to false.
		val entitlements = rawEntitlements.mapNotNull { raw ->
			val m = raw as? Map<*, *> ?: return@mapNotNull null
			@Suppress("UNCHECKED_CAST")
			val e = m as Map<String, Any?>
			EntitlementInfo(
				identifier = e["identifier"] as? String ?: return@mapNotNull null,
				isActive = e["isActive"] as? Boolean ?: true,
				expiresAt = e["expiresAt"] as? String,
				store = e["store"] as? String,
				grantedAt = e["grantedAt"] as? String,
				displayName = e["displayName"] as? String,
				// Lifetime / will-renew / state signals: accept camelCase AND snake_case.
				willRenew = (e["willRenew"] as? Boolean) ?: (e["will_renew"] as? Boolean) ?: false,
				isLifetime = (e["isLifetime"] as? Boolean) ?: (e["is_lifetime"] as? Boolean) ?: false,
				state = e["state"] as? String,
				productIds = (e["productIds"] as? List<*>)
					?.mapNotNull { it as? String }
					?: (e["product_ids"] as? List<*>)?.mapNotNull { it as? String }
					?: emptyList(),
				// Subscription period timestamps — same key tolerance as above.
				startsAt = (e["startsAt"] as? String) ?: (e["starts_at"] as? String),
				renewedAt = (e["renewedAt"] as? String) ?: (e["renewed_at"] as? String),
				latestProductId = (e["latestProductId"] as? String) ?: (e["latest_product_id"] as? String),
			)
		}

		@Suppress("UNCHECKED_CAST")
		val rawMapping = data["productEntitlementMapping"] as? Map<String, Any?>
			?: data["product_entitlement_mapping"] as? Map<String, Any?> ?: emptyMap()
		// Values that are not lists become empty lists, and non-String items are dropped. Example:
		// {"p1": ["pro", 5], "p2": "x"} becomes {"p1": ["pro"], "p2": []}.
		val productEntitlementMapping = rawMapping.mapValues { entry ->
			(entry.value as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
		}

		// Accept camelCase keys with snake_case fallbacks
		val attrsMap = data["attributes"] as? Map<*, *>
		// When the key is absent or not a map, attribution stays null rather than becoming an
		// empty record.
		val attributionMap = data["attribution"] as? Map<*, *>

		// userId falls back to an empty string. Attribute fields are read from the nested map
		// first, then from top-level keys.
		return CustomerInfo(
			userId = (data["userId"] as? String) ?: (data["user_id"] as? String) ?: "",
			entitlements = entitlements,
			activeSubscriptions = (data["activeSubscriptions"] as? List<String>)
				?: (data["active_subscriptions"] as? List<String>) ?: emptyList(),
			originalAppUserId = data["originalAppUserId"] as? String,
			attributes = CustomerAttributes(
				email = (attrsMap?.get("email") as? String) ?: (data["email"] as? String),
				phoneNumber = (attrsMap?.get("phoneNumber") as? String) ?: (data["phone_number"] as? String),
				displayName = (attrsMap?.get("displayName") as? String) ?: (data["display_name"] as? String),
			),
			attribution = attributionMap?.let { a ->
				AttributionData(
					network = a["network"] as? String,
					campaign = a["campaign"] as? String,
					mediaSource = a["mediaSource"] as? String,
					adGroup = a["adGroup"] as? String,
					creative = a["creative"] as? String,
					adjustId = a["adjustId"] as? String,
					appsflyerId = a["appsflyerId"] as? String,
					firebaseAppInstanceId = a["firebaseAppInstanceId"] as? String,
					branchId = a["branchId"] as? String,
					mparticleId = a["mparticleId"] as? String,
					onesignalId = a["onesignalId"] as? String,
					cleverTapId = a["cleverTapId"] as? String,
					mixpanelDistinctId = a["mixpanelDistinctId"] as? String,
					fbAnonymousId = a["fbAnonymousId"] as? String,
					airshipChannelId = a["airshipChannelId"] as? String,
					moEngageAnonymousId = a["moEngageAnonymousId"] as? String,
					kochavaId = a["kochavaId"] as? String,
					tenjinId = a["tenjinId"] as? String,
					iterableId = a["iterableId"] as? String,
					segmentId = a["segmentId"] as? String,
					pushToken = a["pushToken"] as? String,
				)
			},
			isInTrial = data["isInTrial"] as? Boolean ?: false,
			isInGracePeriod = data["isInGracePeriod"] as? Boolean ?: false,
			hasExpiredSubscription = data["hasExpiredSubscription"] as? Boolean ?: false,
			productEntitlementMapping = productEntitlementMapping,
			isPaused = data["isPaused"] as? Boolean ?: false,
			appearance = data["appearance"] as? String,
		)
	}

	// --- Disk persistence for CustomerInfo ---

	private fun getPrefs(): android.content.SharedPreferences? =
		context?.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)

	private fun persistToDisk(appUserId: String, data: Map<String, Any?>) {
		try {
			// The raw map is serialized through JSONObject. Failures are only logged, so a fetch
			// still succeeds when persisting fails, and with no context nothing is written.
			val json = org.json.JSONObject(data as Map<*, *>).toString()
			getPrefs()?.edit()
				?.putString(cacheKeyForUser(appUserId), json)
				?.putLong("${KEY_CACHE_TIME_PREFIX}$appUserId", System.currentTimeMillis())
				?.apply()
		} catch (e: Exception) {
			Log.w("SelraTor.CustomerMgr", "Failed to persist CustomerInfo to disk: ${e.message}")
		}
	}

	/** Restore cached customer info for a known user. */
	fun restoreFromDiskForUser(appUserId: String) {
		try {
			// Returns silently when there is no context or no entry for this user.
			val json = getPrefs()?.getString(cacheKeyForUser(appUserId), null) ?: return
			// The restored time is when the entry was persisted, so freshness checks after a
			// restart still measure from the original fetch.
			val cacheTime = getPrefs()?.getLong("${KEY_CACHE_TIME_PREFIX}$appUserId", 0L) ?: 0L
			val data = jsonObjectToMap(org.json.JSONObject(json))
			// Re-parsing with parseCustomerInfo and then emitting makes a restored value look to
			// subscribers just like a fetched one.
			currentCustomer = parseCustomerInfo(data)
			lastFetchTimeMs = cacheTime
			currentCustomer?.let { emitCustomerInfo(it) }
			Log.d("SelraTor.CustomerMgr", "[BD] Restored cached CustomerInfo for $appUserId")
		} catch (e: Exception) {
			// Corrupt JSON is only logged; parsing fails before any state is assigned, so memory
			// stays as it was.
			Log.w("SelraTor.CustomerMgr", "Failed to restore CustomerInfo from disk: ${e.message}")
		}
	}

	private fun restoreFromDisk() {
		// No-op without userId context — called early in init
	}

	private fun clearDiskCache() {
		// clear() removes every key in the preferences file, including the per-user time entries.
		getPrefs()?.edit()?.clear()?.apply()
	}

	/**
	 * Converts nested objects and arrays recursively, so parseCustomerInfo's Map and List casts
	 * work on restored data just as on network data.
	 */
	private fun jsonObjectToMap(json: org.json.JSONObject): Map<String, Any> {
		val map = mutableMapOf<String, Any>()
		val keys = json.keys()
		while (keys.hasNext()) {
			val key = keys.next()
			val value = json.get(key)
			map[key] = when (value) {
				is org.json.JSONObject -> jsonObjectToMap(value)
				is org.json.JSONArray -> jsonArrayToList(value)
				// Map values must be non-null, so JSON null becomes an empty string. A null email
				// therefore restores as "", while a null boolean fails its cast and takes the
				// default.
				org.json.JSONObject.NULL -> ""
				else -> value
			}
		}
		return map
	}

	/** Per-platform attribution convenience methods.
	 *  These post single fields to set-customer-attribution via [setAttribution]. */

	suspend fun setMediaSource(source: String): Result<Unit> =
		setAttribution(mapOf("media_source" to source))


	suspend fun setCampaign(campaign: String): Result<Unit> =
		setAttribution(mapOf("campaign" to campaign))

	suspend fun setAdGroup(adGroup: String): Result<Unit> =
		setAttribution(mapOf("adGroup" to adGroup))

	suspend fun setCreative(creative: String): Result<Unit> =
		setAttribution(mapOf("creative" to creative))

	private fun jsonArrayToList(array: org.json.JSONArray): List<Any> {
		val list = mutableListOf<Any>()
		// Walks the array by index, so element order is kept.
		for (i in 0 until array.length()) {
			list.add(
				when (val value = array.get(i)) {
					is org.json.JSONObject -> jsonObjectToMap(value)
					is org.json.JSONArray -> jsonArrayToList(value)
					org.json.JSONObject.NULL -> ""
					else -> value
				},
			)
		}
		return list
	}

	/** Register the device push token.
	 *  Posts to register-device-token. */
	suspend fun setDeviceToken(token: String): Result<Unit> {
		val customer = currentCustomer ?: return Result.failure(Exception("No customer loaded"))
		return try {
			// Unlike the other requests, the body is a JSONObject, sent along with an explicit
			// API-key header.
			val body = org.json.JSONObject().apply {
				put("userId", customer.userId)
				put("token", token)
				put("platform", "android")
			}
			apiClient.edgeFunctionPostWithHeaders(
				"register-device-token",
				body,
				mapOf("X-SelraTor-API-Key" to apiClient.selratorApiKey),
			)
			// Success is reported whenever the call returns without throwing; the response itself
			// is not inspected.
			Result.success(Unit)
		} catch (e: Exception) {
			Result.failure(e)
		}
	}

	/** Send attribution device identifiers (advertising id, Android id, tracking limit). */
	suspend fun setDeviceIdentifiers(identifiers: DeviceIdentifiers): Result<Unit> {
		val customer = currentCustomer ?: return Result.failure(Exception("No customer loaded"))
		return try {
			// A missing projectId or advertisingId is sent as an empty string rather than left
			// out.
			val body = mapOf(
				"user_id" to customer.userId,
				"project_id" to (apiClient.projectId ?: ""),
				"advertising_id" to (identifiers.advertisingId ?: ""),
				"android_id" to identifiers.androidId,
				"is_limit_ad_tracking_enabled" to identifiers.isLimitAdTrackingEnabled,
				"platform" to "android",
			)
			val response = withContext(Dispatchers.IO) {
				apiClient.callEdgeFunction<Map<String, Any?>>("set-device-identifiers", body)
			}
			// No local state changes on either branch.
			if (response.isSuccess) Result.success(Unit)
			else Result.failure(response.exceptionOrNull() ?: Exception("Failed to set device identifiers"))
		} catch (e: Exception) {
			Result.failure(e)
		}
	}

	companion object {
		private const val TAG = "SelraTor.CustomerMgr"
		private const val PREFS_NAME = "selrator_customer_cache"
		/**
		 * The full key comes from cacheKeyForUser; for example, user "u1" gives
		 * "cached_customer_info_u1".
		 */
		private const val KEY_CUSTOMER_JSON_PREFIX = "cached_customer_info_"
		private const val KEY_CACHE_TIME_PREFIX = "cached_customer_time_"
		/**
		 * 300,000 ms is 5 × 60 × 1000, the age limit used by NOT_STALE_CACHED_OR_CURRENT.
		 */
		private const val STALE_THRESHOLD_MS = 300_000L // 5 minutes

		/** Per-user cache key. */
		@JvmStatic
		fun cacheKeyForUser(appUserId: String): String = "$KEY_CUSTOMER_JSON_PREFIX$appUserId"
	}
}
