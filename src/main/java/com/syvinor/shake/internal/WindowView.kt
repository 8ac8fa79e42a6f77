package com.syvinor.shake.internal

import android.view.View
import android.view.WindowManager

/** A window's root view with the layout params it was added with. */
class WindowView(val view: View, val layoutParams: WindowManager.LayoutParams?)
