package com.syvinor.shake.internal

import android.graphics.Bitmap
import com.syvinor.shake.internal.data.LocalBranding
import com.syvinor.shake.internal.view.CanvasElement

/** The screenshot mark screen, as BugMarkPresenter drives it. */
interface BugMarkView {
    fun onEditingStart()
    fun onEditingEnd()
    fun setSelectedPaletteIndex(index: Int)
    fun setBranding(localBranding: LocalBranding?)
    fun showScreenshot(fileName: String, screenshot: Bitmap, blurs: ArrayList<CanvasElement>)
    fun setDrawings(drawings: ArrayList<CanvasElement>?)
}

/** The host of the screenshot mark screen, told when marking is over. */
fun interface WrapUpListener {
    fun onWrapUp()
}
