/*
 * Holds one report as mutable fields with defaults, so builders set what they know and everything
 * else stays null, zero or empty. The computed properties compare reportType with ReportType
 * values and render the first blamed thread as text. For example, exception type "E" with message
 * "m" and a frame f in A.kt at line "3" reads "E: m", then "    at f(A.kt:3)". It is null when
 * threads is null or no thread is blamed. Everything referenced must be Serializable too.
 */
package com.syvinor.shake.internal.domain.models

import com.syvinor.shake.internal.domain.models.crash.CrashThread
import com.syvinor.shake.report.ReportType
import com.syvinor.shake.report.ShakeFile
import java.io.Serializable
import java.util.UUID

/** A report being composed or waiting to be sent: what ShakeReportBuilder and ReportBuilder fill in. */
class ShakeReport : Serializable {
    var id: String = UUID.randomUUID().toString()
    var reportType: String? = null
    var device: String? = null
    var os: String? = null
    var osVersion: String? = null
    var buildVersion: String? = null
    var locale: String? = null
    var timezone: String? = null
    var appVersion: String? = null
    var batteryLevel = 0
    var batteryStatus: String? = null
    var nfcStatus: String? = null
    var fontScale = 0f
    var availableMemory = 0L
    var usedMemory = 0L
    var usedAppMemory = 0L
    var usedDiskSpace = 0L
    var availableDiskSpace = 0L
    var orientation: String? = null
    var density = 0
    var screenWidth = 0
    var screenHeight = 0
    var networkName: String? = null
    var networkType: String? = null
    var authentication: String? = null
    var permissions: List<String>? = null
    var lowPowerModeEnabled = false
    var issueReportedTime: String? = null
    var shakeAppVersion: String? = null
    var platform: String? = null
    var metadata: Map<String, String>? = null
    var threads: List<CrashThread>? = null
    var clusterId: String? = null
    var blackBox: BlackBox? = null
    var tags: MutableList<String> = ArrayList()
    var activityHistory: ActivityHistory? = null
    var localFiles: MutableList<ShakeFile> = ArrayList()
    var currentView: String? = null
    var userId: String? = null
    var customFields: List<CustomField>? = null
    var localScreenshot: String? = null
    var localVideo: String? = null

    /** Where the server keeps the uploaded screenshot, video and files (by name). */
    var screenshotUrl: String? = null
    var videoUrl: String? = null
    /**
     * A LinkedHashMap keeps the file URLs in the order they were added.
     */
    var fileUrls: MutableMap<String, String> = LinkedHashMap()

    /**
     * FATAL and NON_FATAL count as crashes; a null reportType is neither a crash nor
     * user-reported.
     */
    val isCrashReport: Boolean
        get() = reportType == ReportType.FATAL.value || reportType == ReportType.NON_FATAL.value

    /** Reports the user sent, as opposed to crashes the SDK caught. */
    val userReported: Boolean
        get() = reportType == ReportType.MANUAL.value

    /** The blamed thread's exceptions with their frames, as a stack trace reads. */
    val stackTrace: String?
        get() = threads?.firstOrNull { it.blamed }?.exceptions?.joinToString("\n") { exception ->
            (listOf("${exception.type}: ${exception.message}") + exception.frames.map { "    at ${it.method}(${it.file}:${it.line})" })
                .joinToString("\n")
        }
}

/**
 * A custom form field's type, label and value, each of which may be null.
 */
data class CustomField(val type: String?, val label: String?, val value: String?) : Serializable
