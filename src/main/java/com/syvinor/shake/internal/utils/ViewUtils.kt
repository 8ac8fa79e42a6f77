/*
 * Small UI helpers. They attach or remove click handlers, hide the soft keyboard from whatever
 * view holds focus, read the app's label, and hold an activity only weakly.
 */
package com.syvinor.shake.internal.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.lang.ref.WeakReference

object ViewUtils {
    /** A null listener leaves the view not clickable. */
    @JvmStatic
    fun setClickListener(view: View, onClick: (() -> Unit)?) {
        // Removing the listener alone would leave the view clickable, so clickable is also turned
        // off.
        if (onClick == null) {
            view.setOnClickListener(null)
            view.isClickable = false
        } else {
            // setOnClickListener also makes the view clickable again.
            view.setOnClickListener { onClick() }
        }
    }
}

/**
 * This extension always passes a listener, so it never takes the removal branch.
 */
fun View.setClickListener(onClick: () -> Unit) = ViewUtils.setClickListener(this, onClick)

object KeyboardUtils {
    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        if (activity == null) return
        // Any view's window token of the activity's window is enough to hide the keyboard. The
        // decor view is used when nothing has focus.
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}

object NavigationUtils {
    /** Going back closes the keyboard a screen may have opened. */
    @JvmStatic
    fun onBackNavigated(activity: Activity) = KeyboardUtils.hideKeyboard(activity)
}

object AppInfo {
    /**
     * The label from the manifest, resolved through the package manager.
     */
    @JvmStatic
    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}

/** A host activity held without keeping it alive. */
class ActivityReference {
    /**
     * Starts empty until set() is called.
     */
    private var reference = WeakReference<Activity>(null)

    fun set(activity: Activity) {
        reference = WeakReference(activity)
    }

    fun clear() = reference.clear()
}
