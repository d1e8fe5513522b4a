/*
 * A process-wide publish/subscribe registry through which modules exchange events. subscribe
 * stores a handler under a generated id, and emit builds one Event and calls, on the emitting
 * thread, every handler registered for that exact type or for "*". Subscriptions live in a
 * concurrent map that emit, hasSubscriber and unsubscribe all share.
 * warnIfModuleLinkedButNoSubscriber uses hasSubscriber plus a reflective class lookup to log, once
 * per event type, when a linked module has no handler. clear drops subscriptions but keeps the
 * counter and the warned set.
 */
package io.selrator.core

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Event Bus - Internal pub-sub for module communication
 */
object SelraTorEventBus {

    /**
     * The timestamp is taken when the Event is constructed, which in emit is the moment of
     * emitting.
     */
    data class Event(
        val type: String,
        val timestamp: Long = System.currentTimeMillis(),
        val properties: Map<String, Any> = emptyMap()
    )

    /**
     * Type matching is exact and case-sensitive string equality, and emit accepts any string, so
     * these constants are a shared vocabulary that nothing enforces.
     */
    object EventTypes {
        const val PAYWALL_PRESENTED = "paywall_presented"
        const val PAYWALL_DISMISSED = "paywall_dismissed"
        const val PAYWALL_FETCHED = "paywall_fetched"
        const val PAYWALL_RESOURCES = "paywall_resources"
        const val PURCHASE_STARTED = "purchase_started"
        const val PURCHASE_COMPLETED = "purchase_completed"
        const val PURCHASE_FAILED = "purchase_failed"
        const val PURCHASE_CANCELLED = "purchase_cancelled"
        const val SUBSCRIPTION_STATUS_CHANGED = "subscription_status_changed"
        const val NOTIFICATION_OPENED = "notification_opened"
        const val INAPP_MESSAGE_SHOWN = "inapp_message_shown"
        const val INAPP_MESSAGE_DISMISSED = "inapp_message_dismissed"
        const val INAPP_MESSAGE_CLICKED = "inapp_message_clicked"
        const val SURVEY_PRESENTED = "survey_presented"
        const val SURVEY_COMPLETED = "survey_completed"
        const val SURVEY_DISMISSED = "survey_dismissed"
        const val AB_VARIANT_ASSIGNED = "ab_variant_assigned"
        const val VIRTUAL_CURRENCY_GRANTED = "virtual_currency_granted"
        const val JOURNEY_ACTION_RECEIVED = "journey_action_received"
        const val PRESENT_FEEDBACK_WIDGET = "present_feedback_widget"
        const val MANAGE_SUBSCRIPTIONS_OPENED = "manage_subscriptions_opened"
        const val REQUEST_REFUND_STARTED = "request_refund_started"
        const val REQUEST_REFUND_COMPLETED = "request_refund_completed"
        const val REQUEST_REFUND_FAILED = "request_refund_failed"
        const val UPGRADE_SUBSCRIPTION_STARTED = "upgrade_subscription_started"
        const val UPGRADE_SUBSCRIPTION_COMPLETED = "upgrade_subscription_completed"
        const val UPGRADE_SUBSCRIPTION_FAILED = "upgrade_subscription_failed"
        const val DOWNGRADE_SUBSCRIPTION_STARTED = "downgrade_subscription_started"
        const val DOWNGRADE_SUBSCRIPTION_COMPLETED = "downgrade_subscription_completed"
        const val DOWNGRADE_SUBSCRIPTION_FAILED = "downgrade_subscription_failed"
    }

    private data class Subscription(
        val id: String,
        val eventType: String,
        val handler: (Event) -> Unit
    )

    /**
     * Keyed by subscription id rather than event type, so one type can have many handlers; emit
     * and hasSubscriber scan every value, and handler call order is not insertion order.
     */
    private val subscriptions = ConcurrentHashMap<String, Subscription>()
    /**
     * The counter is never reset, not even by clear, so ids are not reused within the process.
     */
    private val counter = AtomicLong(0)

    /**
     * Subscribe to events. Pass "*" to receive all events.
     * Returns subscription ID for unsubscribing.
     */
    fun subscribe(eventType: String, handler: (Event) -> Unit): String {
        /**
         * The first call returns "sub_1" and the third "sub_3"; subscribing the same handler twice
         * yields two ids and two calls per emit.
         */
        val id = "sub_${counter.incrementAndGet()}"
        subscriptions[id] = Subscription(id, eventType, handler)
        return id
    }

    /** Unsubscribe by subscription ID. */
    fun unsubscribe(subscriptionId: String) {
        // Removing an unknown or already-removed id does nothing.
        subscriptions.remove(subscriptionId)
    }

    /**
     * Check if any subscriber exists for the given event type.
     * Useful for detecting missing subscriber registrations.
     */
    fun hasSubscriber(eventType: String): Boolean {
        // A "*" subscriber counts as a subscriber for every type.
        return subscriptions.values.any { it.eventType == "*" || it.eventType == eventType }
    }

    // Track which event types have already been warned about, to avoid spamming
    private val warnedEventTypes = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Warn if a module is linked but its subscriber is not registered.
     *
     * Uses [Class.forName] to detect whether the subscribing module is on the classpath.
     * Each event type is warned about at most once.
     */
    fun warnIfModuleLinkedButNoSubscriber(
        eventType: String,
        moduleClassName: String,
        moduleName: String,
        registrationHint: String
    ) {
        // Skip if already warned for this event type
        if (warnedEventTypes.contains(eventType)) return

        // Check if the module is linked at all using Class.forName
        val moduleIsLinked = try {
            Class.forName(moduleClassName)
            true
        } catch (e: ClassNotFoundException) {
            false
        }

        // If module is on classpath but no subscriber registered → warn
        if (moduleIsLinked && !hasSubscriber(eventType)) {
            // add returns false if another thread recorded the type first, so concurrent callers
            // log only once. A type is recorded only when a warning is actually logged, so calls
            // made while the module is absent or a handler exists keep checking on later calls.
            if (warnedEventTypes.add(eventType)) {
                // Logs through Log directly rather than SelraTorLogger, so the error appears even
                // while SelraTorLogger.isEnabled is false.
                android.util.Log.e(
                    "SelraTorEventBus",
                    "❌ ERROR: '$moduleName' module is linked but its subscriber is not registered." +
                    " $registrationHint"
                )
            }
        }
    }

    /** Emit an event to all matching subscribers. */
    fun emit(type: String, properties: Map<String, Any> = emptyMap()) {
        // All matching handlers receive this same Event instance, and the properties map is passed
        // on as given.
        val event = Event(type = type, properties = properties)
        // Iteration is weakly consistent, so a handler that subscribes or unsubscribes during emit
        // causes no ConcurrentModificationException, though the change may or may not affect this
        // emit.
        subscriptions.values.forEach { sub ->
            if (sub.eventType == "*" || sub.eventType == type) {
                // An Exception from one handler is logged and the remaining handlers still run; a
                // thrown Error is not caught and stops the loop.
                try {
                    sub.handler(event)
                } catch (e: Exception) {
                    android.util.Log.e("SelraTorEventBus", "Handler error for $type", e)
                }
            }
        }
    }

    /** Remove all subscriptions. */
    fun clear() {
        subscriptions.clear()
    }
}
