/*
 * Drives a BugMarkView. loadAttachment finds the attachment in ShakeController, decodes its
 * original file and shows it together with the drawings and blurs stored for it. saveDrawings
 * stores copies of both lists under the current attachment id, and saveScreenshot writes a bitmap
 * as a PNG. The marks map and the palette index live in the companion, so they outlast any single
 * presenter.
 */
package com.syvinor.shake.internal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syvinor.shake.internal.view.CanvasElement
import com.syvinor.shake.ui.ShakeActivity
import java.io.File

/**
 * Loads an attachment's original image with the marks made on it before, and saves the marked
 * image as the attachment's editing file.
 */
internal class BugMarkPresenter(private val activity: Activity, private val shakeActivity: ShakeActivity) {

    private var view: BugMarkView? = null
    private var attachmentId: String? = null

    fun attachView(view: BugMarkView) {
        this.view = view
    }

    fun detachView() {
        view?.onEditingEnd()
        view = null
    }

    fun start() {
        view?.onEditingStart()
        view?.setSelectedPaletteIndex(paletteIndex)
    }

    fun loadAttachment(attachmentId: String?) {
        this.attachmentId = attachmentId
        // The id is kept even when no attachment matches or decoding fails, so a later
        // saveDrawings still stores the marks under it.
        val attachment = ServiceLocator.provideShakeController().attachments.firstOrNull { it.id == attachmentId } ?: return
        val bitmap = BitmapFactory.decodeFile(attachment.originalFile) ?: return
        val marks = marksByAttachment[attachmentId]
        view?.showScreenshot(attachment.editingFile, bitmap, marks?.second ?: ArrayList())
        view?.setDrawings(marks?.first)
    }

    fun saveScreenshot(bitmap: Bitmap, fileName: String) {
        File(fileName).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun saveDrawings(drawings: ArrayList<CanvasElement>, blurs: ArrayList<CanvasElement>) {
        // With no attachment id loaded, the marks are not stored.
        attachmentId?.let { marksByAttachment[it] = ArrayList(drawings) to ArrayList(blurs) }
    }

    fun selectPaletteIndex(index: Int) {
        paletteIndex = index
    }

    /**
     * These values are shared by every presenter. A presenter created later sees the last palette
     * choice and the earlier marks.
     */
    private companion object {
        var paletteIndex = 0
        val marksByAttachment = HashMap<String, Pair<ArrayList<CanvasElement>, ArrayList<CanvasElement>>>()
    }
}
