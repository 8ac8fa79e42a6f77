package com.syvinor.shake.internal.utils

import android.util.Log

object Logger {
    private const val TAG = "Shake"

    @JvmStatic
    @JvmOverloads
    fun log(message: String, error: Throwable? = null) {
        Log.d(TAG, message, error)
    }

    @JvmStatic
    fun error(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
    }

    /** A step of Shake's own flow, such as opening and closing. */
    @JvmStatic
    fun logEvent(message: String) {
        Log.i(TAG, message)
    }
}

fun log(message: String, error: Throwable? = null) = Logger.log(message, error)
