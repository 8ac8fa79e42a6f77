/*
 * Shows a section of items as a vertical list drawn on a themed card. The card's background,
 * corner radius and elevation are set once in init, and bind builds a new adapter from the
 * component's items each time it runs.
 */
package com.syvinor.shake.internal

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R

class PanelViewHolder(itemView: View) : BaseViewHolder(itemView) {

    lateinit var component: ItemsSection

    private val recyclerView = itemView.findViewById<RecyclerView>(R.id.shake_sdk_panel_recycler)
    private val layoutManager = LinearLayoutManager(itemView.context)

    init {
        recyclerView?.elevation = themeLoader()?.getElevation() ?: 0f
        recyclerView?.background = createBackground()
    }

    override fun bind() {
        val itemList = ItemsAdapter()
        itemList.setItems(component.items)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = itemList
        // Turned off so the inner list does not scroll on its own inside the outer list.
        recyclerView.isNestedScrollingEnabled = false
        // Clipping to the outline keeps rows inside the rounded corners of the background
        // drawable.
        recyclerView.clipToOutline = true
    }

    private fun createBackground(): Drawable {
        val background = GradientDrawable()
        background.setColor(themeLoader()?.getSecondaryBackgroundColor() ?: Color.TRANSPARENT)
        background.cornerRadius = themeLoader()?.getBorderRadius() ?: 0F
        return background
    }

}
