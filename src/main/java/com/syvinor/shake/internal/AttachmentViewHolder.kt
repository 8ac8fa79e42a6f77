/*
 * Shows one attachment card with its file name, extension and a remove button. Theme colors,
 * stroke and corner radius are applied once in init, while bind only replaces the two texts, so a
 * recycled holder keeps its styling. Taps on the card and on the remove button both pass the
 * holder's adapter position to optional listeners.
 */
package com.syvinor.shake.internal

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader
import com.syvinor.shake.internal.utils.ViewUtils

internal class AttachmentViewHolder(
    itemView: View,
    private val removeListener: ((Int) -> Unit)?,
    private val clickListener: ((Int) -> Unit)?
) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Can be null, and each theme value then falls back to transparent or a zero radius.
     */
    private val themeLoader: ShakeThemeLoader? = ServiceLocator.provideThemeLoader()

    private val fileNameView = itemView.findViewById<TextView>(R.id.shake_sdk_attachment_file_name)
    private val fileExtView = itemView.findViewById<TextView>(R.id.shake_sdk_attachment_file_ext)
    private val cardView =
        itemView.findViewById<MaterialCardView>(R.id.shake_sdk_other_attachment_root)
    private val removeButton = itemView.findViewById<RelativeLayout>(R.id.shake_sdk_remove_file)
    private val removeButtonBg =
        itemView.findViewById<ImageView>(R.id.shake_sdk_remove_button_bg)

    init {
        // The position is read when the tap happens rather than at construction, so it follows the
        // item as the list changes; with no listener the tap does nothing.
        ViewUtils.setClickListener(itemView) { clickListener?.invoke(adapterPosition) }

        cardView.setCardBackgroundColor(themeLoader?.getSecondaryBackgroundColor() ?: Color.TRANSPARENT)
        cardView.radius = themeLoader?.getBorderRadius() ?: 0f
        cardView.strokeColor = themeLoader?.getOutlineColor() ?: Color.TRANSPARENT

        val bgTint: ColorStateList = ColorStateList.valueOf(themeLoader?.getBackgroundColor() ?: Color.TRANSPARENT)
        removeButtonBg.imageTintList = bgTint

        ViewUtils.setClickListener(removeButton) { removeListener?.invoke(adapterPosition) }
    }

    fun bind(attachment: Attachment) {
        fileNameView.text = attachment.fileName
        fileExtView.text = attachment.fileExt
    }
}
