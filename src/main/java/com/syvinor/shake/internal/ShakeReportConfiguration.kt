package com.syvinor.shake.internal

/** How reports are made, as the host sets it. */
class ShakeReportConfiguration {
    var shakeDismissListener: ShakeDismissListener? = null

    fun interface ShakeDismissListener {
        fun onShakeDismiss()
    }
}
