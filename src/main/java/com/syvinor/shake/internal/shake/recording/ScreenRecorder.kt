/*
 * Records the app's own screen. start() configures a MediaRecorder that takes its video from a
 * surface and writes an MP4 into the cache directory, sets the session's recording flag, and
 * starts a frame loop on the main thread. Each frame redraws the current activity's windows onto
 * that surface and schedules the next frame 100 ms later. stop() ends the loop, finishes and
 * releases the recorder, clears the flag and passes the file to onRecorded. A non-null recorder is
 * the only sign that a recording is running.
 */
package com.syvinor.shake.internal.shake.recording

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.syvinor.shake.internal.CurrentViewProvider
import com.syvinor.shake.internal.ShakeSession
import com.syvinor.shake.internal.drawWindows
import com.syvinor.shake.internal.utils.Logger
import java.io.File

/**
 * Records the app's screen with Android's MediaRecorder: while it runs (ShakeState.recording),
 * the current activity's windows are drawn onto the recorder's input surface ten times a second.
 * stop() hands the video on.
 */
class ScreenRecorder(
    private val context: Context,
    private val currentView: CurrentViewProvider,
    private val onRecorded: (File) -> Unit
) {
    /**
     * Uses the main looper, so frames draw on the thread that owns the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    private val frame = object : Runnable {
        override fun run() {
            // After stop() nulls the recorder, a frame already queued returns here without
            // scheduling another.
            val surface = recorder?.surface ?: return
            // With no current activity the frame is skipped, but the loop keeps going.
            currentView.getCurrentActivity()?.let { activity ->
                val canvas = surface.lockCanvas(null)
                try {
                    drawWindows(activity, canvas)
                } finally {
                    // Runs in finally, so every locked canvas is posted even when drawing throws.
                    surface.unlockCanvasAndPost(canvas)
                }
            }
            // 100 ms between frames matches the rate of 10 set in start().
            handler.postDelayed(this, 100)
        }
    }

    fun start() {
        // A second start() while recording does nothing.
        if (recorder != null) return
        val metrics = context.resources.displayMetrics
        // The name includes the start time in milliseconds, so each recording gets its own file.
        val output = File(context.cacheDir, "shake_sdk_video_${System.currentTimeMillis()}.mp4")
        try {
            recorder = MediaRecorder(context).apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                // Rounds each side down to an even number, for example 1081 becomes 1080.
                setVideoSize(metrics.widthPixels / 2 * 2, metrics.heightPixels / 2 * 2)
                setVideoFrameRate(10)
                setOutputFile(output.path)
                // MediaRecorder needs this order: source, then format, then encoder settings, then
                // output, then prepare() before start().
                prepare()
                start()
            }
            file = output
            ShakeSession.getState().recording.value = true
            handler.post(frame)
        } catch (e: Exception) {
            Logger.error("Failed to start screen recording", e)
            recorder?.release()
            recorder = null
        }
    }

    fun stop() {
        val running = recorder ?: return
        // Nulled before anything else, so the frame loop exits and a repeated stop() returns
        // early.
        recorder = null
        handler.removeCallbacks(frame)
        try {
            // stop() throws a RuntimeException when nothing usable was recorded. The error is
            // logged and the recorder is still released.
            running.stop()
        } catch (e: RuntimeException) {
            Logger.error("Failed to finish screen recording", e)
        } finally {
            running.release()
        }
        ShakeSession.getState().recording.value = false
        file?.let(onRecorded)
    }
}
