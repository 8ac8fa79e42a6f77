/*
 * Reads the SDK's theme values from its resources on each call. Colours are resolved through
 * ContextCompat, and radius and elevation come back as dimensions already converted to pixels.
 */
package com.syvinor.shake.internal.shake.theme

import android.content.Context
import androidx.core.content.ContextCompat
import com.syvinor.shake.R

/** The screens' colours, corner radius and elevation, from the SDK's resources. */
class ShakeThemeLoader(private val context: Context) {
    fun getBackgroundColor() = ContextCompat.getColor(context, R.color.shake_sdk_background)
    fun getSecondaryBackgroundColor() = ContextCompat.getColor(context, R.color.shake_sdk_secondary_background)
    fun getOutlineColor() = ContextCompat.getColor(context, R.color.shake_sdk_outline)
    fun getTextColor() = ContextCompat.getColor(context, R.color.shake_sdk_text)
    /**
     * getDimension returns a Float in pixels for the current density.
     */
    fun getBorderRadius() = context.resources.getDimension(R.dimen.shake_sdk_border_radius)
    fun getElevation() = context.resources.getDimension(R.dimen.shake_sdk_elevation)
}
