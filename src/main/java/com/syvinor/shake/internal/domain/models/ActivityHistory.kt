/*
 * Models the events recorded before a report. ActivityHistory holds one mutable list for each kind
 * of event. Each event class extends ActivityHistoryEvent, with a fixed EventType and a timestamp
 * taken from TimeUtils at creation unless one is passed. All of them are Serializable, so a
 * history can travel inside a report.
 */
package com.syvinor.shake.internal.domain.models

import com.syvinor.shake.internal.utils.TimeUtils
import java.io.Serializable

/** What happened in the app before a report: the seven kinds of events. */
class ActivityHistory(
    var touchEvents: MutableList<TouchEvent> = ArrayList(),
    var networkRequests: MutableList<NetworkRequest> = ArrayList(),
    var systemEvents: MutableList<SystemEvent> = ArrayList(),
    var activityEvents: MutableList<ActivityEvent> = ArrayList(),
    var notificationEvents: MutableList<NotificationEventResource> = ArrayList(),
    var logEvents: MutableList<LogEvent> = ArrayList(),
    var consoleLogEvents: MutableList<ConsoleLogEvent> = ArrayList()
) : Serializable {
    /**
     * Only touches have an add method; the other lists are changed directly through their
     * properties.
     */
    fun addTouchEvent(touchEvent: TouchEvent) {
        touchEvents.add(touchEvent)
    }
}

abstract class ActivityHistoryEvent : Serializable {
    abstract val timestamp: String
    abstract val activityHistoryEventType: EventType

    /**
     * Each event class returns one of these values; ActivityEvent maps to VIEW_CONTROLLER_HISTORY.
     */
    enum class EventType { VIEW_CONTROLLER_HISTORY, TOUCH, NETWORK_REQUEST, NOTIFICATION, SYSTEM, LOG, CONSOLE_LOG }
}

class TouchEvent(
    val className: String,
    val property: String?,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    /**
     * The type is a getter with no backing field, so it is never part of the serialized state.
     */
    override val activityHistoryEventType get() = EventType.TOUCH
}

class ActivityEvent(
    val activity: String,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    override val activityHistoryEventType get() = EventType.VIEW_CONTROLLER_HISTORY
}

class SystemEvent(
    val state: String,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    override val activityHistoryEventType get() = EventType.SYSTEM

    companion object {
        @JvmStatic
        fun buildAppLaunchedSystemEvent() = SystemEvent("App launched")

        @JvmStatic
        fun buildForegroundSystemEvent() = SystemEvent("App entered foreground")

        @JvmStatic
        fun buildBackgroundSystemEvent() = SystemEvent("App entered background")
    }
}

/**
 * statusCode is kept as a string, and headers and bodies default to null when they are not
 * captured.
 */
class NetworkRequest(
    val url: String?,
    val method: String?,
    val statusCode: String,
    val duration: Long,
    val requestHeaders: Map<String, String>? = null,
    val requestBody: String? = null,
    val responseHeaders: Map<String, String>? = null,
    val responseBody: String? = null,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    override val activityHistoryEventType get() = EventType.NETWORK_REQUEST
}

class NotificationEventResource(
    val title: String,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    override val activityHistoryEventType get() = EventType.NOTIFICATION
}

class LogEvent(
    val message: String,
    val level: String,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    override val activityHistoryEventType get() = EventType.LOG
}

class ConsoleLogEvent(
    val message: String,
    override val timestamp: String = TimeUtils.getCurrentTime()
) : ActivityHistoryEvent() {
    override val activityHistoryEventType get() = EventType.CONSOLE_LOG
}
