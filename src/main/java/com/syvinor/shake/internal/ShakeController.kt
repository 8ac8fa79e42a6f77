package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.report.ReportType

/**
 * Holds the report being composed and its attachments: built when Shake opens, cleared by reset().
 */
class ShakeController(
    private val newReportBuilder: () -> ShakeReportBuilder,
    private val touchTracker: TouchTracker
) : ShakeDetector.ShakeListener, ScreenshotDetector.ScreenshotListener {

    var report: ShakeReport? = null
        private set
    val attachments = ArrayList<Attachment>()

    /** The report being composed, built on first use. */
    fun getOrCreateReport(): ShakeReport =
        report ?: newReportBuilder().setReportType(ReportType.MANUAL).buildReport().also { report = it }

    override fun onShake() {
        if (ShakeSession.isShakeVisible()) return
        Logger.log("Shake opened by a shake")
        getOrCreateReport()
    }

    override fun onScreenshot(uri: String) {
        if (ShakeSession.isShakeVisible()) return
        Logger.log("Shake opened by a screenshot")
        getOrCreateReport()
    }

    fun onClose(submitted: Boolean) {
        touchTracker.trackClose(submitted)
    }

    fun reset() {
        report = null
        attachments.clear()
    }
}
