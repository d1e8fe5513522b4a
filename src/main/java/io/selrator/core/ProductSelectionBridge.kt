/*
 * Process-wide holder of integer selection state per string key, with change callbacks, plus a map
 * from component ids to product identifiers. Once an external manager is registered, getState,
 * setState and subscribe forward to it entirely, bypassing the local maps and subscriber lists.
 * Product id mapping always stays local.
 */
package io.selrator.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ProductSelectionBridge {
    private val stateMap = ConcurrentHashMap<String, Int>()
    private val subscriptions = ConcurrentHashMap<String, MutableList<(Int) -> Unit>>()
    private val productIdMap = ConcurrentHashMap<String, String>()

    // When set, state reads, writes and subscriptions are delegated to these instead of the local maps
    private var externalStateGetter: ((String) -> Int?)? = null
    private var externalStateSetter: ((String, Int) -> Unit)? = null
    private var externalSubscriber: ((String, (Int) -> Unit) -> () -> Unit)? = null

    @JvmStatic
    fun registerExternalStateManager(
        getter: (String) -> Int?,
        setter: (String, Int) -> Unit,
        subscriber: (String, (Int) -> Unit) -> () -> Unit
    ) {
        externalStateGetter = getter
        externalStateSetter = setter
        externalSubscriber = subscriber
    }

    @JvmStatic
    fun unregisterExternalStateManager() {
        externalStateGetter = null
        externalStateSetter = null
        externalSubscriber = null
    }

    @JvmStatic
    fun registerProductId(componentId: String, productIdentifier: String) {
        productIdMap[componentId] = productIdentifier
    }

    @JvmStatic
    fun resolveProductId(componentId: String): String? {
        return productIdMap[componentId]
    }

    @JvmStatic
    fun getAllProductIds(): Map<String, String> {
        // Returns a snapshot copy, so later registrations don't change maps already handed out.
        return productIdMap.toMap()
    }

    @JvmStatic
    fun getState(key: String): Int? {
        // The external getter's answer is final, even when null; the local map is not consulted.
        externalStateGetter?.let { return it(key) }
        return stateMap[key]
    }

    @JvmStatic
    fun setState(key: String, value: Int) {
        externalStateSetter?.let {
            it(key, value)
            // Locally registered subscribers are not notified while an external setter is active.
            return
        }

        stateMap[key] = value
        // Callbacks run synchronously on the caller's thread after the store, so getState inside a
        // callback sees the new value.
        subscriptions[key]?.forEach { callback -> callback(value) }
    }

    @JvmStatic
    fun subscribe(key: String, callback: (Int) -> Unit): () -> Unit {
        externalSubscriber?.let { return it(key, callback) }

        val subscribers = synchronized(subscriptions) {
            subscriptions.getOrPut(key) { CopyOnWriteArrayList() }.apply { add(callback) }
        }

        // The returned closure unsubscribes this callback and drops the key once no subscribers
        // remain.
        return {
            synchronized(subscriptions) {
                subscribers.remove(callback)
                if (subscribers.isEmpty()) {
                    subscriptions.remove(key, subscribers)
                }
            }
        }
    }

    @JvmStatic
    fun clearAll() {
        // Leaves any registered external manager in place.
        stateMap.clear()
        subscriptions.clear()
        productIdMap.clear()
    }
}
