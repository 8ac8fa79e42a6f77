/*
 * Completes a report from the form and attachments and then hands it to the report manager.
 * fillReport adds the latest touch event, turns form items into custom fields, takes the first
 * image and first video as screenshot and video, adds every other attachment as a file, collects
 * tags from picker choices and submits last. Null lists produce empty results.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.CustomField
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.report.ShakeFile

internal class ReportBuilder(
    private val touchTracker: TouchTracker,
    private val reportManager: ReportManager
) {

    /**
     * Only the four listed types become fields: title, email and text input items are read as text
     * inputs, a picker stores its selected option's value, and any other type is skipped. If the
     * cast fails, a field with null type, label and value is still added.
     */
    private fun parseCustomFields(formItems: List<FormItem>?): List<CustomField> {
        val customFields = arrayListOf<CustomField>()

        formItems?.forEach {
            when (it.getType()) {
                "title" -> {
                    val item = it as? TextInputFormItem
                    customFields.add(
                        CustomField(
                            item?.getType(),
                            item?.getLabel(),
                            item?.getValue()
                        )
                    )
                }
                "picker" -> {
                    val item = it as? PickerFormItem
                    customFields.add(
                        CustomField(
                            item?.getType(),
                            item?.getLabel(),
                            item?.getOptions()?.get(item.getSelectedIndex())?.getValue()
                        )
                    )
                }
                "email" -> {
                    val item = it as? TextInputFormItem
                    customFields.add(
                        CustomField(
                            item?.getType(),
                            item?.getLabel(),
                            item?.getValue()
                        )
                    )
                }
                "text_input" -> {
                    val item = it as? TextInputFormItem
                    customFields.add(
                        CustomField(
                            item?.getType(),
                            item?.getLabel(),
                            item?.getValue()
                        )
                    )
                }
            }
        }
        return customFields
    }

    /**
     * Crash reports get the crash touch event and others the normal one; nothing is added if the
     * tracker has no event or the report has no activity history.
     */
    private fun attachTouchEvent(shakeReport: ShakeReport) {
        if (shakeReport.isCrashReport) {
            // Attach crash touch event
            val crashTouchEvent = touchTracker.getCrashTouchEvent() ?: return
            shakeReport.activityHistory?.addTouchEvent(crashTouchEvent) ?: return
            return
        }

        if (shakeReport.isCrashReport.not()) {
            // Attach normal touch event
            val touchEvent = touchTracker.getTouchEvent() ?: return
            shakeReport.activityHistory?.addTouchEvent(touchEvent) ?: return
        }
    }

    fun fillReport(
        shakeReport: ShakeReport,
        attachments: List<Attachment>? = arrayListOf(),
        formItems: List<FormItem>? = null
    ) {
        attachTouchEvent(shakeReport)

        // Generic fields
        shakeReport.customFields = parseCustomFields(formItems)

        // Attachments
        shakeReport.localScreenshot = findScreenshot(attachments)
        shakeReport.localVideo = findVideo(attachments)
        shakeReport.localFiles.addAll(collectFiles(attachments))

        // Tags
        shakeReport.tags.addAll(collectTags(formItems))

        // Report is ready to send
        reportManager.submit(shakeReport, null)
    }

    private fun findScreenshot(attachments: List<Attachment>?): String? {
        return attachments?.firstOrNull { it.isImage }?.editingFile
    }

    private fun findVideo(attachments: List<Attachment>?): String? {
        return attachments?.firstOrNull { it.isVideo }?.editingFile
    }

    /**
     * Skips attachments whose path equals the chosen screenshot or video path. Example: an image,
     * a video and a PDF yield only the PDF, while a second image with a different path is kept as
     * a file.
     */
    private fun collectFiles(attachments: List<Attachment>?): List<ShakeFile> {
        return arrayListOf<ShakeFile>().apply {
            attachments?.forEach {
                if (it.editingFile != findScreenshot(attachments) && it.editingFile != findVideo(
                        attachments
                    )
                ) {
                    add(ShakeFile(it.fileName, it.editingFile))
                }
            }
        }
    }

    /**
     * Only picker items add a tag, and only when the selected option has a non-null tag.
     */
    private fun collectTags(items: List<FormItem>?): List<String> {
        return arrayListOf<String>().apply {
            items?.forEach {
                if (it.getType() == "picker") {
                    val item = it as? PickerFormItem
                    item?.getOptions()?.get(item.getSelectedIndex())?.getTag()?.let {
                        add(it)
                    }
                }
            }
        }
    }

}
