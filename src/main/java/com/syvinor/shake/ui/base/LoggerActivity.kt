/*
 * Base activity that passes its layout id to AppCompatActivity, which sets it as the content view,
 * and writes one log line after each lifecycle callback and after state saving; each message names
 * ShakeActivity whichever subclass runs it.
 */
package com.syvinor.shake.ui.base

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

import com.syvinor.shake.internal.utils.Logger

/**
 * Used for logging Activity lifecycle callbacks.
 */
@SuppressLint("Registered")
internal open class LoggerActivity(@LayoutRes contentLayoutId: Int) :
    AppCompatActivity(contentLayoutId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call comes first, so each log line marks a callback that has already
        // finished.
        super.onCreate(savedInstanceState)
        Logger.log("ShakeActivity onCreate called")
    }

    override fun onStart() {
        super.onStart()
        Logger.log("ShakeActivity onStart called")
    }

    override fun onResume() {
        super.onResume()
        Logger.log("ShakeActivity onResume called")
    }

    override fun onPause() {
        super.onPause()
        Logger.log("ShakeActivity onPause called")
    }

    override fun onStop() {
        super.onStop()
        Logger.log("ShakeActivity onStop called")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.log("ShakeActivity onDestroy called")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Logged only after the framework has written its state into outState.
        super.onSaveInstanceState(outState)
        Logger.log("ShakeActivity onSaveInstanceState called")
    }
}
