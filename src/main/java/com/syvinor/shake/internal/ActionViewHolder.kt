/*
 * Renders one action row by copying the component's label and icon into the row and routing taps
 * on the whole row to the component.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.ViewUtils

class ActionViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * Must be assigned before bind is called, because reading a lateinit property before
     * assignment throws.
     */
    lateinit var component: ActionComponent

    private val contentView: TextView = itemView.findViewById(R.id.shake_sdk_user_actions_content)
    private var iconView: ImageView = itemView.findViewById(R.id.shake_sdk_user_actions_icon)

    override fun bind() {
        ViewUtils.setClickListener(itemView) {
            component.onClick()
        }

        contentView.text = component.label
        iconView.setImageResource(component.iconRes)
    }
}
