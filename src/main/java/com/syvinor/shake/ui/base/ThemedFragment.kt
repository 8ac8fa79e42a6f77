/*
 * Base fragment that, once its view exists, takes the host activity as a ShakeNavigator and paints
 * its root view from the theme loader; subclasses call notifyClose and notifyBack to reach that
 * activity, or getListener for its other calls.
 */
package com.syvinor.shake.ui.base

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import com.syvinor.shake.R
import com.syvinor.shake.internal.ServiceLocator
import com.syvinor.shake.internal.ShakeNavigator
import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader

/**
 * Base Fragment class with a themed background.
 * @param contentLayoutId fragment layout resource identifier
 * @param theme app theme
 */
internal abstract class ThemedFragment(@LayoutRes contentLayoutId: Int, private val theme: ShakeThemeLoader? = ServiceLocator.provideThemeLoader()) :
    Fragment(contentLayoutId) {

    /**
     * Stays null until onViewCreated, and stays null if the host activity is not a ShakeNavigator;
     * every call through it is then a no-op.
     */
    private var listener: ShakeNavigator? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener = activity as? ShakeNavigator
        super.onViewCreated(view, savedInstanceState)
        applyBackground()
    }

    private fun applyBackground() {
        val rootView = view?.findViewById<View>(R.id.shake_sdk_fragment_root)
        // With no theme loader the background is transparent; a layout without that id is left
        // unchanged.
        rootView?.setBackgroundColor(theme?.getBackgroundColor() ?: Color.TRANSPARENT)
    }

    protected fun notifyClose() {
        listener?.dismissShake()
    }

    protected fun notifyBack() {
        listener?.navigateBack()
    }

    protected fun getListener(): ShakeNavigator? {
        return listener
    }

    /**
     * The loader is taken from ServiceLocator when the fragment is constructed unless one is
     * passed in.
     */
    fun getTheme(): ShakeThemeLoader? {
        return theme
    }
}
