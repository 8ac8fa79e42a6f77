/*
 * Provides a bottom-sheet base and a list of on/off switches. BottomSheetDialogBase hands view
 * creation to the subclass's createView. ToggleItemsAdapter binds each ToggleItem to a
 * CompoundButton, writes the user's change back into the item and then reports it to the listener.
 */
package com.syvinor.shake.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syvinor.shake.R

/** A bottom sheet whose content a subclass builds. */
abstract class BottomSheetDialogBase : BottomSheetDialogFragment() {
    abstract fun createView(inflater: LayoutInflater): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = createView(inflater)
}

class ToggleItem(val id: Int, val titleResId: Int, var enabled: Boolean)

class ToggleItemsAdapter : RecyclerView.Adapter<ToggleItemsAdapter.ToggleViewHolder>() {

    private var items: List<ToggleItem> = emptyList()
    private var listener: ((ToggleItem, Boolean) -> Unit)? = null

    fun setItems(items: List<ToggleItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Passing null removes the listener; the items still track their own state.
     */
    fun setListener(listener: ((ToggleItem, Boolean) -> Unit)?) {
        this.listener = listener
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ToggleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.shake_sdk_item_toggle, parent, false) as CompoundButton)

    override fun onBindViewHolder(holder: ToggleViewHolder, position: Int) {
        val item = items[position]
        // The old listener is cleared first because the holder may be reused; setting isChecked
        // would otherwise fire the previous item's listener and change that item.
        holder.toggle.setOnCheckedChangeListener(null)
        holder.toggle.setText(item.titleResId)
        holder.toggle.isChecked = item.enabled
        holder.toggle.setOnCheckedChangeListener { _, checked ->
            item.enabled = checked
            listener?.invoke(item, checked)
        }
    }

    class ToggleViewHolder(val toggle: CompoundButton) : RecyclerView.ViewHolder(toggle)
}
