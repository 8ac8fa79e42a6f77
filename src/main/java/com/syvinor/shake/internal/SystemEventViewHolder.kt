/*
 * Binds a system event row: it shows the component's content and runs its onClick on tap.
 * component is lateinit, so it must be set before bind is called.
 */
package com.syvinor.shake.internal

import android.view.View
import android.widget.TextView
import com.syvinor.shake.R
import com.syvinor.shake.internal.utils.setClickListener

class SystemEventViewHolder(itemView: View) : BaseViewHolder(itemView) {

    lateinit var component: SystemEventComponent

    private val contentTextView: TextView = itemView.findViewById(R.id.shake_sdk_system_event_content)

    override fun bind() {
        itemView.setClickListener {
            component.onClick.invoke()
        }
        contentTextView.text = component.content
    }
}
