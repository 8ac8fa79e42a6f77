package com.syvinor.shake.internal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/** Draws the activity's windows, each at its place on the screen, onto the canvas. */
fun drawWindows(activity: Activity, canvas: Canvas) {
    @Suppress("UNCHECKED_CAST")
    for (window in WindowViewFinder.getWindowViews(activity) as List<WindowView>) {
        val location = IntArray(2)
        window.view.getLocationOnScreen(location)
        canvas.save()
        canvas.translate(location[0].toFloat(), location[1].toFloat())
        window.view.draw(canvas)
        canvas.restore()
    }
}

/** The activity's screen as an image. */
fun captureScreen(activity: Activity): Bitmap {
    val decor = activity.window.decorView
    val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
    drawWindows(activity, Canvas(bitmap))
    return bitmap
}
