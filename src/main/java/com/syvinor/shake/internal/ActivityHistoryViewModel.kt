/*
 * Builds the activity-history screen for a shake report and publishes it as a TicketScreen through
 * LiveData. refreshItems merges the report's recorded event lists into one list sorted newest
 * first, using only the categories whose filter flags are on. It turns each event into a row whose
 * click handler publishes a detail page into the observable for that event type. setFilterEnabled
 * and getFilterOptions share the numeric ids 1 to 7 for those flags, and every flag change
 * rebuilds the whole screen. exportLog writes the event list from the last rebuild, so an export
 * holds only the categories currently shown.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.ActivityEvent
import com.syvinor.shake.internal.domain.models.ActivityHistoryEvent
import com.syvinor.shake.internal.domain.models.ConsoleLogEvent
import com.syvinor.shake.internal.domain.models.LogEvent
import com.syvinor.shake.internal.domain.models.NetworkRequest
import com.syvinor.shake.internal.domain.models.NotificationEventResource
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.SystemEvent
import com.syvinor.shake.internal.domain.models.TouchEvent
import com.syvinor.shake.internal.helpers.ObservableValue
import com.syvinor.shake.internal.utils.AppInfo
import com.syvinor.shake.internal.utils.TimeUtils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The exporter and repository may be null; the safe calls below then skip export and loading
 * updates entirely.
 */
class ActivityHistoryViewModel(
    application: Application,
    private val shakeReport: ShakeReport,
    private val exporter: LogExporter?,
    private val ticketRepository: TicketRepository?
) : AndroidViewModel(application) {

    /**
     * All seven category flags start on, and only refreshItems reads them. Ids 1 to 7 in
     * setFilterEnabled and getFilterOptions map, in order, to user actions, screen events, network
     * traffic, system events, notifications, custom logs and console logs.
     */
    private var showUserActions = true
    private var showScreenEvents = true
    private var showNetworkTraffic = true
    private var showSystemEvents = true
    private var showNotifications = true
    private var showCustomLogs = true
    private var showConsoleLogs = true

    /**
     * Holds the most recently built screen; every refresh replaces it with a new TicketScreen
     * instead of editing the old one.
     */
    private val items = MutableLiveData<TicketScreen>()
    /**
     * The merged, filtered and sorted events from the last refresh; refreshItems clears and
     * refills it, and exportLog reads it.
     */
    private val events = ArrayList<ActivityHistoryEvent>()

    /**
     * Each detail observable holds a pair of a title string resource and its rows, set only when a
     * row of that type is clicked with a non-null event.
     */
    val systemDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()
    val activityDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()
    val userActionDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()
    val networkDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()
    val customLogDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()
    val notificationDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()
    val consoleLogDetail = ObservableValue<Pair<Int, ArrayList<DetailItem>>>()

    /**
     * exportedFile is set only when the log file exists after an export call; loading mirrors each
     * value the repository flow emits.
     */
    val exportedFile = ObservableValue<File>()
    val loading = ObservableValue<Boolean>()

    /**
     * refreshItems sets items synchronously, so the first screen is already in place when
     * construction returns, while loading is filled in later by the launched coroutine.
     */
    init {
        observeExportState()
        refreshItems()
    }

    /**
     * Returns the same LiveData instance that refreshItems assigns to, so observers see every
     * rebuild.
     */
    fun getItemsLiveData(): MutableLiveData<TicketScreen> {
        return items
    }

    /**
     * A null event publishes nothing, so observers keep the previous page; otherwise the page has
     * a value row followed by a timestamp row, the same shape the other single-value detail
     * methods use.
     */
    private fun showActivityDetail(activityEvent: ActivityEvent?) {
        val detailRows = ArrayList<DetailItem>()

        if (activityEvent != null) {
            val eventTimestamp = TimeUtils.format(activityEvent.timestamp)

            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_value,
                    activityEvent.activity
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )
            val page = Pair(
                R.string.shake_sdk_activity_history_detail_screen_event,
                detailRows
            )
            activityDetail.value = page
        }
    }

    /**
     * Drops the first 11 characters of the message, the same slice the list row shows; the message
     * must be at least 11 characters long, or substring throws StringIndexOutOfBoundsException.
     */
    private fun showConsoleLogDetail(logEvent: ConsoleLogEvent?) {
        val detailRows = ArrayList<DetailItem>()

        if (logEvent != null) {
            val eventTimestamp = TimeUtils.format(logEvent.timestamp)

            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_value,
                    logEvent.message.substring(11)
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )
            val page = Pair(
                R.string.shake_sdk_activity_history_detail_console_log,
                detailRows
            )
            consoleLogDetail.value = page
        }
    }

    /**
     * Unlike the console variant, the custom log message is shown in full.
     */
    private fun showCustomLogDetail(logEvent: LogEvent?) {
        val detailRows = ArrayList<DetailItem>()

        if (logEvent != null) {
            val eventTimestamp = TimeUtils.format(logEvent.timestamp)

            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_value,
                    logEvent.message
                )
            )

            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )
            val page = Pair(
                R.string.shake_sdk_activity_history_detail_custom_log,
                detailRows
            )
            customLogDetail.value = page
        }
    }

    /**
     * Builds up to nine rows in a fixed order: URL, method, status, duration, request body,
     * request headers, response body, response headers and timestamp. A new pretty-printing Gson
     * is created on each click.
     */
    private fun showNetworkDetail(networkRequest: NetworkRequest?) {
        val detailRows = ArrayList<DetailItem>()

        if (networkRequest != null) {
            val gson = GsonBuilder().setPrettyPrinting().create()
            val requestHeaders = gson.toJson(networkRequest.requestHeaders)
            val responseHeaders = gson.toJson(networkRequest.responseHeaders)
            val responseBody = gson.toJson(networkRequest.responseBody)
            var requestBody = gson.toJson(networkRequest.requestBody)
            // The emptiness check uses the raw field rather than the serialized text, because Gson
            // turns a null into the text "null" and an empty string into a quoted pair, and
            // neither would be caught after serialization.
            if (networkRequest.requestBody.isNullOrEmpty()) {
                requestBody = "/"
            }

            // Float division by 1000, so a duration of 1500 gives the row text "1.5 s" and a
            // duration of 250 gives "0.25 s".
            val duration = networkRequest.duration / 1000f
            val eventTimestamp = TimeUtils.format(networkRequest.timestamp)

            detailRows.add(DetailItem(R.string.shake_sdk_network_log_url_title, networkRequest.url))
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_network_log_method_title,
                    networkRequest.method
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_network_log_status_title,
                    networkRequest.statusCode
                )
            )
            detailRows.add(DetailItem(R.string.shake_sdk_network_log_duration_title, "$duration s"))
            detailRows.add(DetailItem(R.string.shake_sdk_network_log_request_body_title, requestBody))
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_network_log_request_headers_title,
                    requestHeaders
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_network_log_response_body_title,
                    responseBody
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_network_log_response_headers_title,
                    responseHeaders
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )
            val page = Pair(
                R.string.shake_sdk_activity_history_detail_network_request,
                detailRows
            )

            networkDetail.value = page
        }
    }

    /**
     * Shows the notification title as the value row.
     */
    private fun showNotificationDetail(notificationEvent: NotificationEventResource?) {

        val detailRows = ArrayList<DetailItem>()

        if (notificationEvent != null) {
            val eventTimestamp = TimeUtils.format(notificationEvent.timestamp)

            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_value,
                    notificationEvent.title
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )
            val page = Pair(
                R.string.shake_sdk_activity_history_detail_notification_event,
                detailRows
            )
            notificationDetail.value = page
        }
    }

    /**
     * Shows the system state text as the value row.
     */
    private fun showSystemDetail(systemEvent: SystemEvent?) {
        val detailRows = ArrayList<DetailItem>()

        if (systemEvent != null) {
            val eventTimestamp = TimeUtils.format(systemEvent.timestamp)
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_value,
                    systemEvent.state
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )

            val page = Pair(
                R.string.shake_sdk_activity_history_detail_system_event,
                detailRows
            )
            systemDetail.value = page
        }
    }

    /**
     * Shows the touch property as the value row, with the user-action title.
     */
    private fun showTouchDetail(touchEvent: TouchEvent?) {
        val detailRows = ArrayList<DetailItem>()

        if (touchEvent != null) {
            val eventTimestamp = TimeUtils.format(touchEvent.timestamp)
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_value,
                    touchEvent.property
                )
            )
            detailRows.add(
                DetailItem(
                    R.string.shake_sdk_activity_history_screen_timestamp,
                    eventTimestamp
                )
            )
            val page = Pair(
                R.string.shake_sdk_activity_history_detail_user_action,
                detailRows
            )
            userActionDetail.value = page
        }
    }

    /**
     * Rebuilds the whole screen from the report. The header always comes first, followed by one
     * row per shown event, newest first.
     */
    private fun refreshItems() {
        val ticketScreen = TicketScreen().apply {
            items.add(HeaderItem(R.string.shake_sdk_activity_history_screen_title))
        }

        val history = shakeReport.activityHistory
        // Keeps only touches with a non-empty class name, then removes the four outcome
        // properties; the result is null when the history or its touch list is null.
        val touchEvents = history?.touchEvents
            ?.filterTo(ArrayList()) { it.className.isNotEmpty() }
            ?.apply {
                // Crash and report outcome entries are not shown as user actions
                removeAll {
                    it.property == "FATAL" || it.property == "CRASH_SUBMITTED" || it.property == "DISMISSED" || it.property == "NON_FATAL"
                }
            }

        // Clearing first keeps repeated refreshes from stacking duplicates in the list that
        // exportLog also reads.
        events.clear()
        if (showUserActions) {
            // Each enabled category needs a non-null list, because casting null to a non-null List
            // type throws NullPointerException; a disabled category is never read.
            events.addAll(touchEvents as List<TouchEvent>)
        }
        if (showNetworkTraffic) {
            events.addAll(history?.networkRequests as List<NetworkRequest>)
        }
        if (showSystemEvents) {
            events.addAll(history?.systemEvents as List<SystemEvent>)
        }
        if (showScreenEvents) {
            events.addAll(history?.activityEvents as List<ActivityEvent>)
        }
        if (showNotifications) {
            events.addAll(history?.notificationEvents as List<NotificationEventResource>)
        }
        if (showCustomLogs) {
            events.addAll(history?.logEvents as List<LogEvent>)
        }
        if (showConsoleLogs) {
            events.addAll(history?.consoleLogEvents as List<ConsoleLogEvent>)
        }

        // Newest events first
        if (events.size > 1) {
            // Arguments are swapped to sort descending: timestamps 100, 300, 200 become 300, 200,
            // 100. The sort is stable, so events with equal timestamps keep the order they were
            // added in, user actions through console logs.
            events.sortWith(Comparator { o1, o2 -> compareValues(o2.timestamp, o1.timestamp) })
        }

        for (event in events) {
            // Event types without a branch here fall to else and produce no row.
            when (event.activityHistoryEventType) {

                ActivityHistoryEvent.EventType.VIEW_CONTROLLER_HISTORY -> {
                    val activityEvent = event as? ActivityEvent

                    val activityTitle = "${activityEvent?.activity} became a top view"
                    val activityItem = ActivityItem(activityTitle, {
                        showActivityDetail(activityEvent)
                    })
                    ticketScreen.items.add(activityItem)
                }

                ActivityHistoryEvent.EventType.TOUCH -> {
                    val touchEvent = event as? TouchEvent
                    // For the shake marker class the title is "Your ticket was " plus the property
                    // lowercased in the default locale; any other touch shows class name and
                    // property, for example "Button Login".
                    val touchTitle =
                        if (touchEvent?.className == TouchTracker.SHAKE_INVOKED) "Your ticket was ${touchEvent.property?.lowercase(Locale.getDefault())}" else "${touchEvent?.className} ${touchEvent?.property}"

                    var touchIcon = R.drawable.shake_sdk_ic_user_action
                    // The icon test uses contains while the title test uses equality, so a class
                    // name that merely contains the marker gets the shake icon with the generic
                    // title.
                    if (touchEvent?.className?.contains(TouchTracker.SHAKE_INVOKED) == true) {
                        touchIcon = R.drawable.shake_sdk_ic_shake
                    }

                    val touchItem = TouchItem(touchTitle, touchIcon, {
                        showTouchDetail(touchEvent)
                    })
                    ticketScreen.items.add(touchItem)
                }

                ActivityHistoryEvent.EventType.NETWORK_REQUEST -> {
                    val networkEvent = event as? NetworkRequest
                    // Statuses starting with "4" or "5", such as "404" or "503", get the error
                    // color at size 15.5. The status "n/r" is shown as "ERROR" in the error color
                    // at size 8.5. Any other status, such as "200", uses the success color. A
                    // failed cast adds no row.
                    if (networkEvent?.statusCode?.startsWith("4") == true
                        || networkEvent?.statusCode?.startsWith("5") == true
                    ) {
                        val networkItem =
                            NetworkItem(
                                networkEvent.url ?: "",
                                networkEvent.statusCode,
                                R.color.shake_sdk_network_request_error_color,
                                textSize = 15.5f,
                                {
                                    showNetworkDetail(networkEvent)
                                }
                            )
                        ticketScreen.items.add(networkItem)
                    } else {
                        if (networkEvent?.statusCode == "n/r") {
                            val networkItem =
                                NetworkItem(
                                    networkEvent.url ?: "",
                                    "ERROR",
                                    R.color.shake_sdk_network_request_error_color,
                                    textSize = 8.5F,
                                    {
                                        showNetworkDetail(networkEvent)
                                    }
                                )
                            ticketScreen.items.add(networkItem)
                        } else if (networkEvent != null) {
                            val networkItem =
                                NetworkItem(
                                    networkEvent.url ?: "",
                                    networkEvent.statusCode,
                                    R.color.shake_sdk_network_request_success_color,
                                    textSize = 15.5f,
                                    {
                                        showNetworkDetail(networkEvent)
                                    }
                                )
                            ticketScreen.items.add(networkItem)
                        }
                    }
                }

                // Only successful casts produce a notification row.
                ActivityHistoryEvent.EventType.NOTIFICATION -> {
                    val notificationEvent = event as? NotificationEventResource
                    if (notificationEvent != null) {
                        val notificationItem = NotificationItem(notificationEvent.title, {
                            showNotificationDetail(notificationEvent)
                        })
                        ticketScreen.items.add(notificationItem)
                    }
                }

                // Unlike the notification and log branches, a row is always added here, with empty
                // text when the cast fails.
                ActivityHistoryEvent.EventType.SYSTEM -> {
                    val systemEvent = event as? SystemEvent
                    val systemItem = SystemItem(systemEvent?.state ?: "", {
                        showSystemDetail(systemEvent)
                    })
                    ticketScreen.items.add(systemItem)
                }

                // Passes the log level through to the row alongside the full message.
                ActivityHistoryEvent.EventType.LOG -> {
                    val logEvent = event as? LogEvent
                    if (logEvent != null) {
                        val logItem = LogItem(logEvent.message, logEvent.level, {
                            showCustomLogDetail(logEvent)
                        })
                        ticketScreen.items.add(logItem)
                    }
                }

                // Applies the same 11-character cut as the detail page, with the same length
                // precondition.
                ActivityHistoryEvent.EventType.CONSOLE_LOG -> {
                    val logEvent = event as? ConsoleLogEvent
                    if (logEvent != null) {
                        val logItem = ConsoleLogItem(logEvent.message.substring(11), {
                            showConsoleLogDetail(logEvent)
                        })
                        ticketScreen.items.add(logItem)
                    }
                }

                else -> {}
            }
        }

        // LiveData.setValue must run on the main thread, so refreshItems and its caller
        // setFilterEnabled must be called there.
        items.value = ticketScreen
    }

    /**
     * An id outside 1 to 7 changes no flag but still triggers a full rebuild.
     */
    fun setFilterEnabled(filter: Int, enabled: Boolean) {
        when (filter) {
            1 -> showUserActions = enabled
            2 -> showScreenEvents = enabled
            3 -> showNetworkTraffic = enabled
            4 -> showSystemEvents = enabled
            5 -> showNotifications = enabled
            6 -> showCustomLogs = enabled
            7 -> showConsoleLogs = enabled
        }
        refreshItems()
    }

    /**
     * Returns a new list on each call that snapshots the current flags in id order 1 to 7;
     * toggling an entry must go back through setFilterEnabled to take effect.
     */
    fun getFilterOptions(): List<ToggleItem> {
        val items = ArrayList<ToggleItem>()

        items.add(
            ToggleItem(
                1,
                R.string.shake_sdk_activity_history_dialog_user_actions,
                showUserActions
            )
        )
        items.add(
            ToggleItem(
                2,
                R.string.shake_sdk_activity_history_dialog_screen_events,
                showScreenEvents
            )
        )
        items.add(
            ToggleItem(
                3,
                R.string.shake_sdk_activity_history_dialog_network_traffic,
                showNetworkTraffic
            )
        )
        items.add(
            ToggleItem(
                4,
                R.string.shake_sdk_activity_history_dialog_system_events,
                showSystemEvents
            )
        )
        items.add(
            ToggleItem(
                5,
                R.string.shake_sdk_activity_history_dialog_notifications,
                showNotifications
            )
        )
        items.add(
            ToggleItem(
                6,
                R.string.shake_sdk_activity_history_dialog_custom_logs,
                showCustomLogs
            )
        )
        items.add(
            ToggleItem(
                7,
                R.string.shake_sdk_activity_history_dialog_console_logs,
                showConsoleLogs
            )
        )

        return items
    }

    /**
     * The file is named from the app name, "_activity_" and the current time from TimeUtils, and
     * placed in the app cache directory.
     */
    fun exportLog() {
        val logFileName = AppInfo.getAppName(getApplication()) + "_activity_" + TimeUtils.now() + ".log"
        val file = File(getApplication<Application>().cacheDir, logFileName)

        // The request carries the events from the last refresh, so only categories enabled at that
        // point are exported, in newest-first order.
        val request = LogExporter.Request(file.absolutePath, events)
        exporter?.export(request)

        // exportedFile is published only if the file exists once export returns; with a null
        // exporter nothing is written here, and nothing is published unless a file with that name
        // already exists.
        if (file.exists()) {
            exportedFile.value = file
        }
    }

    /**
     * The collection runs in viewModelScope and is cancelled when the ViewModel is cleared. A null
     * repository ends the coroutine at once and leaves loading unset.
     */
    private fun observeExportState() {
        viewModelScope.launch {
            ticketRepository?.execute()?.collect {
                loading.value = it
            }
        }
    }
}
