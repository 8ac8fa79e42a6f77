/*
 * Starts the SDK from the host Application. It sets up ServiceLocator, copies the non-empty server
 * settings into ShakeSession, and then starts the trackers and detectors. A crash caught by the
 * handler that catchCrashes installs is saved as a FATAL report in crash storage. The next start
 * loads that report and submits it through ReportManager, before the other pending reports are
 * sent. Registration runs on an IO coroutine and ends by setting the session's online flag.
 */
package com.syvinor.shake

import android.app.Application
import com.syvinor.shake.internal.SensorProvider
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeSession
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.PreferenceUtils
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.syvinor.shake.report.ReportType

/** The SDK's start, called from the host's Application.onCreate. */
object Shake {

    /** The server and the client's credentials are the host's settings (resources); without a server, reports stay pending. */
    @JvmStatic
    fun start(application: Application) {
        // This runs before the provide calls below, which take their objects from ServiceLocator.
        ServiceLocator.init(application)
        // An empty resource string turns into null and leaves the session value unset, and without
        // a server URL registerApp returns at once.
        application.getString(R.string.shake_sdk_server_url).ifEmpty { null }?.let { ShakeSession.setServerUrl(it) }
        application.getString(R.string.shake_sdk_client_id).ifEmpty { null }?.let { ShakeSession.setAppId(it) }
        application.getString(R.string.shake_sdk_client_secret).ifEmpty { null }?.let { ShakeSession.setClientSecret(it) }
        // The device id is generated on the first start and kept in preferences, so later starts
        // reuse the same value.
        if (PreferenceUtils.getString(application, "app_uuid") == null) {
            PreferenceUtils.putString(application, "app_uuid", UUID.randomUUID().toString())
        }
        val systemEvents = ServiceLocator.provideSystemEventTracker()
        application.registerActivityLifecycleCallbacks(ServiceLocator.provideCurrentViewProvider())
        systemEvents.trackAppLaunched()
        ServiceLocator.provideUsageTracker().updateTasks()
        ServiceLocator.provideShakeDetector().start(SensorProvider(application).createSensorSource())
        ServiceLocator.provideScreenshotDetector().start()
        // The crash report saved by the last run is submitted here, and submit queues a send
        // itself.
        sendCrashReport()
        ServiceLocator.provideReportManager().sendPending()
        registerApp()
        // The handler is installed as the last step of start.
        catchCrashes()
    }

    /** With a server set, the app registers in the background; the answer is whether the SDK is online. */
    private fun registerApp() {
        if (ShakeSession.getServerUrl() == null) return
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception, network failures included, sets online to false.
            ShakeSession.getState().online.value = try {
                ServiceLocator.provideAppRegistrar().validateApp(ShakeSession.getAppId(), ShakeInfo().getPlatform())
            } catch (e: Exception) {
                Logger.error("Failed to register the app", e)
                false
            }
        }
    }

    /** The crash report the last run left is loaded once and handed on to be sent. */
    private fun sendCrashReport() {
        val storage = ServiceLocator.provideCrashReportStorage()
        if (storage.hasCrashReport()) {
            storage.loadReport()?.let { ServiceLocator.provideReportManager().submit(it, null) }
        }
    }

    private fun catchCrashes() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val threads = ServiceLocator.provideCrashDataBuilder().buildCrashData(error).threads
                val report = ServiceLocator.provideShakeReportBuilder().setReportType(ReportType.FATAL).setThreads(threads).buildReport()
                ServiceLocator.provideCrashReportStorage().saveReport(report)
            } catch (e: Exception) {
                Logger.error("Failed to keep the crash report", e)
            }
            // The previous handler runs after the save attempt, even when saving failed.
            previous?.uncaughtException(thread, error)
        }
    }
}
