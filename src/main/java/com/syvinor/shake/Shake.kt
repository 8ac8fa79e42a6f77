package com.syvinor.shake

import android.app.Application
import com.syvinor.shake.internal.SensorProvider
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.report.ReportType

/** The SDK's start, called from the host's Application.onCreate. */
object Shake {

    @JvmStatic
    fun start(application: Application) {
        ServiceLocator.init(application)
        val systemEvents = ServiceLocator.provideSystemEventTracker()
        application.registerActivityLifecycleCallbacks(ServiceLocator.provideCurrentViewProvider())
        systemEvents.trackAppLaunched()
        ServiceLocator.provideUsageTracker().updateTasks()
        ServiceLocator.provideShakeDetector().start(SensorProvider(application).createSensorSource())
        ServiceLocator.provideScreenshotDetector().start()
        sendCrashReport()
        catchCrashes()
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
            previous?.uncaughtException(thread, error)
        }
    }
}
