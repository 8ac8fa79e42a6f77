/*
 * Describes a crash as threads holding exceptions holding frames, with a blamed flag at each
 * level. ShakeReport.stackTrace reads the first blamed thread, and a frame's line is kept as a
 * string.
 */
package com.syvinor.shake.internal.domain.models.crash

import java.io.Serializable

class CrashData(val threads: List<CrashThread>) : Serializable

class CrashThread : Serializable {
    var name: String? = null
    var blamed = false
    var exceptions: List<CrashException> = emptyList()
}

class CrashException : Serializable {
    var index = 0
    var blamed = false
    var message: String? = null
    var type: String? = null
    var frames: List<CrashFrame> = emptyList()
}

class CrashFrame : Serializable {
    var index = 0
    var application = false
    var blamed = false
    var file: String? = null
    var method: String? = null
    var line: String? = null
}
