package com.syvinor.shake.internal.domain.models

import java.io.File
import java.io.Serializable
import java.util.UUID

/**
 * A file attached to the report being composed. The screenshot mark screen draws on the original
 * and saves the result as editingFile, which is what the report sends.
 */
data class Attachment(
    val originalFile: String,
    val editingFile: String = originalFile,
    val id: String = UUID.randomUUID().toString()
) : Serializable {
    val fileName: String get() = File(originalFile).nameWithoutExtension
    val fileExt: String get() = File(originalFile).extension
    val isImage: Boolean get() = fileExt.lowercase() in listOf("png", "jpg", "jpeg", "webp")
    val isVideo: Boolean get() = fileExt.lowercase() in listOf("mp4", "3gp", "webm")
}
