/*
 * Registers one ScreenshotObserver on the external images URI, with descendant URIs included,
 * while started, and unregisters it on stop; the listener receives the reported screenshot URIs.
 */
package com.syvinor.shake.internal

import android.content.Context
import android.provider.MediaStore

/** Watches the media store's images with a ScreenshotObserver while started. */
class ScreenshotDetector(private val context: Context, private val listener: ScreenshotListener) {

    private var observer: ScreenshotObserver? = null

    fun start() {
        // A second start keeps the registered observer instead of adding another.
        if (observer != null) return
        val resolver = context.contentResolver
        observer = ScreenshotObserver(context, null, resolver, listener).also {
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, it)
        }
    }

    fun stop() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }

    fun interface ScreenshotListener {
        fun onScreenshot(uri: String)
    }
}
