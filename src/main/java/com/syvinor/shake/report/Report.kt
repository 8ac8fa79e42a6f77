package com.syvinor.shake.report

import java.io.File
import java.io.Serializable

enum class ReportType(val value: String) {
    MANUAL("manual"),
    FATAL("fatal"),
    NON_FATAL("non_fatal")
}

/** A file sent with a report, under the name it is shown with. */
class ShakeFile(var name: String, private var path: String) : Serializable {
    constructor(name: String, file: File) : this(name, file.path)

    var file: File
        get() = File(path)
        set(value) {
            path = value.path
        }

    fun exists() = file.exists()
}

/** Data the host app gives with a report. */
fun interface ShakeReportData {
    fun attachedFiles(): List<ShakeFile>?
}
