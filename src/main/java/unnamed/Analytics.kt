/*
 * Formats analytics events as log lines. Every track, screen, timer or chat call ends in write,
 * which joins the event name, its arguments flattened to a list, and the current super-properties.
 * Super-properties are kept per name, so setting one replaces its old value and setting it to null
 * removes it. Timers live in a map keyed by event, filled by startTimeEvent and emptied by
 * endTimeEvent.
 */
package unnamed

import android.os.SystemClock

/**
 * The app's analytics. No analytics SDK is used: each event goes to the app's own log (AppLog),
 * with its arguments and the super-properties.
 */
class Analytics {
    var appUtils: AppInfoProvider? = null

    /** Super-properties sent with every event. */
    val superProperties = mutableListOf<Pair<String, Any>>()

    /** Reports the chat's own events. */
    val eventSource = ChatEventSource(this)

    /**
     * Starting the same event again replaces its start time, and any args given at the start are
     * not kept.
     */
    private val timedEvents = mutableMapOf<AnalyticsEvent, Long>()

    /**
     * args may be an array of values, one value or null. An immediate event is marked so in the
     * log, as a batch would be sent at once.
     */
    @JvmOverloads
    fun track(event: AnalyticsEvent, args: Any? = null, immediate: Boolean = false) =
        write(event.title, args, immediate)

    @JvmOverloads
    fun logEvent(event: AnalyticsEvent, args: Any? = null, immediate: Boolean = false) = track(event, args, immediate)

    @JvmOverloads
    fun trackEvent(event: AnalyticsEvent, args: Any? = null, immediate: Boolean = false) = track(event, args, immediate)

    fun sendEvent(event: AnalyticsEvent) = track(event)

    /**
     * The previous screen's title, if any, is the only argument, and immediate is always false.
     */
    fun trackScreen(event: AnalyticsEvent, trackPrevious: AnalyticsEvent? = null) =
        write("Screen ${event.title}", trackPrevious?.title, false)

    fun logScreenView(event: AnalyticsEvent, trackPrevious: AnalyticsEvent?) = trackScreen(event, trackPrevious)

    fun startTimeEvent(event: AnalyticsEvent, args: Any?) {
        timedEvents[event] = SystemClock.elapsedRealtime()
    }

    fun startTimer(event: AnalyticsEvent, args: Any?) = startTimeEvent(event, args)

    /**
     * Sends a timed event with the seconds since its start; without a start it is sent plain.
     */
    @JvmOverloads
    fun endTimeEvent(event: AnalyticsEvent, args: Any? = null, immediate: Boolean = false) {
        val start = timedEvents.remove(event)
        // Elapsed time comes from the monotonic clock and is given in seconds as a double; for
        // example, 2500 ms gives a duration of 2.5. An end with no matching start adds no
        // duration.
        val duration = start?.let { listOf("duration" to (SystemClock.elapsedRealtime() - it) / 1000.0) }
        // The end args come first, then the duration pair, all in one flat list.
        write(event.title, listOfNotNull(argsList(args), duration).flatten(), immediate)
    }

    @JvmOverloads
    fun trackEnd(event: AnalyticsEvent, args: Any? = null, immediate: Boolean = false) = endTimeEvent(event, args, immediate)

    fun trackOrder(orderId: String?, orderType: String?, source: String?) {
        setProperty("Order Id", orderId)
        setProperty("Order Type", orderType)
        setProperty("Order Source", source)
    }

    fun setOrderIds(orderId: String?, partnerOrderId: String?, timestamp: Long?) {
        setProperty("Order Id", orderId)
        setProperty("Partner Order Id", partnerOrderId)
        setProperty("Order Timestamp", timestamp)
    }

    fun setPartner(partner: String) = setProperty("Partner", partner)

    fun setGlobalId(globalId: String) = setProperty("Global Id", globalId)

    fun trackChatEvent(name: String, properties: Map<String, Any?>) = write("Chat $name", properties.toList(), false)

    private fun setProperty(name: String, value: Any?) {
        // Removing first keeps at most one entry per name and moves a changed entry to the end of
        // the list.
        superProperties.removeAll { it.first == name }
        if (value != null) superProperties += name to value
    }

    /**
     * Arrays and collections become their elements, anything else becomes one element, and null
     * becomes an empty list, so a list passed to write is not nested.
     */
    private fun argsList(args: Any?): List<Any?> = when (args) {
        null -> emptyList()
        is Array<*> -> args.toList()
        is Collection<*> -> args.toList()
        else -> listOf(args)
    }

    private fun write(name: String, args: Any?, immediate: Boolean) {
        AppLog.info("Analytics${if (immediate) " (immediate)" else ""}: $name ${argsList(args)} $superProperties")
    }
}

/**
 * The chat's event reporter: the chat hands it the name and properties of what happened.
 */
class ChatEventSource(private val analytics: Analytics) {
    fun report(name: String, properties: Map<String, Any?> = emptyMap()) = analytics.trackChatEvent(name, properties)
}
