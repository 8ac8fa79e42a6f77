package com.syvinor.shake.internal.domain.models

import java.io.File
import java.io.Serializable
import java.util.UUID

/** A file attached to the report being composed; the screenshot mark screen edits editingFile. */
data class Attachment(
    val editingFile: String,
    val id: String = UUID.randomUUID().toString()
) : Serializable {
    val fileName: String get() = File(editingFile).nameWithoutExtension
    val fileExt: String get() = File(editingFile).extension
    val isImage: Boolean get() = fileExt.lowercase() in listOf("png", "jpg", "jpeg", "webp")
    val isVideo: Boolean get() = fileExt.lowercase() in listOf("mp4", "3gp", "webm")
}
