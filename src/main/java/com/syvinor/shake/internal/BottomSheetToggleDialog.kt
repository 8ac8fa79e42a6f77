/*
 * Builds a bottom sheet with a title from a string resource and a vertical list of toggle rows
 * from ToggleItemsAdapter. The dialog passes its stored listener to the adapter only inside
 * createView, so setListener must be called before the view is created for toggle changes to be
 * reported.
 */
package com.syvinor.shake.internal

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R

internal class BottomSheetToggleDialog(
    private val titleResId: Int,
    private val items: List<ToggleItem>,
) : BottomSheetDialogBase() {

    private var listener: ((ToggleItem, Boolean) -> Unit)? = null

    override fun createView(inflater: LayoutInflater): View {
        // The layout is inflated with a null parent, so no container layout params are applied to
        // its root.
        val view = inflater.inflate(R.layout.shake_sdk_bottom_sheet_dialog_toggle, null)

        val title = view.findViewById<TextView>(R.id.shake_sdk_dialog_title)
        title.setText(titleResId)

        val adapter = ToggleItemsAdapter()
        adapter.setListener(listener)
        adapter.setItems(items)

        val recycler = view.findViewById<RecyclerView>(R.id.shake_sdk_dialog_items)
        val layoutManager = LinearLayoutManager(view.context)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter

        return view
    }

    fun setListener(listener: ((ToggleItem, Boolean) -> Unit)?) {
        this.listener = listener
    }

}
