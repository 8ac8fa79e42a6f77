package com.syvinor.shake.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.utils.FileUtils
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.report.ReportType
import com.syvinor.shake.ui.ShakeActivity
import java.io.File

/**
 * Holds the report being composed and its attachments: built when Shake opens, cleared by reset().
 * A shake opens Shake on Home; a screenshot, a grabbed screen or a recorded video opens it on New
 * ticket with the file attached.
 */
class ShakeController(
    private val context: Context,
    private val newReportBuilder: () -> ShakeReportBuilder,
    private val touchTracker: TouchTracker
) : ShakeDetector.ShakeListener, ScreenshotDetector.ScreenshotListener {

    var report: ShakeReport? = null
        private set
    val attachments = ArrayList<Attachment>()

    /** The report being composed, built on first use. */
    fun getOrCreateReport(): ShakeReport =
        report ?: newReportBuilder().setReportType(ReportType.MANUAL).buildReport().also { report = it }

    /** Opens Shake on a screen: 0 Home, 1 New ticket. */
    fun open(screen: Int) {
        getOrCreateReport()
        ShakeSession.setIsShakeVisible(true)
        context.startActivity(
            Intent(context, ShakeActivity::class.java).putExtra("shakeScreen", screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** A shake while a video is recorded ends the recording, which reopens New ticket. */
    override fun onShake() {
        if (ShakeSession.isShakeVisible()) return
        Logger.log("Shake opened by a shake")
        if (ShakeSession.isRecordVideoRequested()) {
            ServiceLocator.provideScreenRecorder().stop()
        } else {
            open(0)
        }
    }

    override fun onScreenshot(uri: String) {
        if (ShakeSession.isShakeVisible()) return
        val path = FileUtils.getPathFromUri(context, Uri.parse(uri)) ?: return
        Logger.log("Shake opened by a screenshot")
        attach(File(path))
        open(1)
    }

    /** Takes the screen of the app's activity that the user came back to. */
    fun grabScreenshot(activity: Activity) {
        ShakeSession.setIsScreenshotRequested(false)
        val file = File(context.cacheDir, "shake_sdk_screenshot_${System.currentTimeMillis()}.png")
        file.outputStream().use { captureScreen(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        attach(file)
        open(1)
    }

    fun onVideoRecorded(video: File) {
        ShakeSession.setIsRecordVideoRequested(false)
        attach(video)
        open(1)
    }

    /** An image is edited in a copy, so the screenshot mark screen can start again from the original. */
    private fun attach(file: File) {
        val attachment = Attachment(file.path)
        if (attachment.isImage) {
            val copy = File(context.cacheDir, "shake_sdk_edit_${attachment.id}.${attachment.fileExt}")
            FileUtils.copyFile(file, copy, false)
            attachments.add(Attachment(file.path, copy.path, attachment.id))
        } else {
            attachments.add(attachment)
        }
    }

    fun onClose(submitted: Boolean) {
        touchTracker.trackClose(submitted)
    }

    fun reset() {
        report = null
        attachments.clear()
    }
}
