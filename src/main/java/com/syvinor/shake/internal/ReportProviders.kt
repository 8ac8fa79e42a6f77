package com.syvinor.shake.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.syvinor.shake.internal.domain.models.ActivityEvent
import com.syvinor.shake.internal.domain.models.ActivityHistory
import com.syvinor.shake.internal.domain.models.TouchEvent
import com.syvinor.shake.report.ShakeFile
import java.lang.ref.WeakReference

/** The activity history of a report, read from the events the DAO keeps. */
class ActivityHistoryProvider(private val database: DatabaseDao) {
    fun getActivityHistory() = ActivityHistory(
        touchEvents = database.touchEvents.toMutableList(),
        networkRequests = database.networkRequests.toMutableList(),
        systemEvents = database.systemEvents.toMutableList(),
        activityEvents = database.activityEvents.toMutableList(),
        notificationEvents = database.notificationEvents.toMutableList(),
        logEvents = database.logEvents.toMutableList(),
        consoleLogEvents = database.consoleLogs.toMutableList()
    )
}

/**
 * Follows the app's activities: the resumed one is the current view (its screen change is stored
 * while history is on), the first started one brings the app to the foreground and the last
 * stopped one sends it to the background.
 */
class CurrentViewProvider(
    private val configStore: ConfigStore,
    private val database: DatabaseDao,
    private val systemEventTracker: SystemEventTracker,
    private val onResumed: (Activity) -> Unit = {}
) : Application.ActivityLifecycleCallbacks {

    private var current = WeakReference<Activity>(null)
    private var started = 0

    fun getCurrentActivity(): Activity? = current.get()

    fun getCurrentView(): String = current.get()?.javaClass?.simpleName ?: ""

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        if (configStore.isActivityHistoryEnabled) database.insertActivityEvent(ActivityEvent(activity.javaClass.simpleName))
        onResumed(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) systemEventTracker.trackForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) systemEventTracker.trackBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** The host's files that still exist. */
class LocalFilesCollector {
    fun collectLocalFiles(files: List<ShakeFile>): List<ShakeFile> = files.filter { it.exists() }
}

/** Metadata the host app adds to every report. */
object ReportMetadata {
    private val metadata = LinkedHashMap<String, String>()

    @JvmStatic
    fun getMetadata(): Map<String, String> = synchronized(metadata) { LinkedHashMap(metadata) }

    @JvmStatic
    fun setMetadata(key: String, value: String) = synchronized(metadata) { metadata[key] = value }
}

/** The outcome entries of Shake's own sessions in the activity history. */
class TouchTracker(private val configStore: ConfigStore, private val database: DatabaseDao) {
    fun getTouchEvent() = TouchEvent(SHAKE_INVOKED, "SUBMITTED")

    fun getCrashTouchEvent() = TouchEvent(SHAKE_INVOKED, "CRASH_SUBMITTED")

    /** Stores how a Shake session ended, while history is on. */
    fun trackClose(submitted: Boolean) {
        if (configStore.isActivityHistoryEnabled) database.insertTouchEvent(if (submitted) getTouchEvent() else TouchEvent(SHAKE_INVOKED, "DISMISSED"))
    }

    companion object {
        const val SHAKE_INVOKED = "#SHAKE_INVOKED"
    }
}
