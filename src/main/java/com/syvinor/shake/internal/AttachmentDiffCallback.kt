/*
 * Compares chat list items for DiffUtil: items are the same entry when their ids match, and for
 * attachment, image or file pairs the attachment decides whether the content changed and what
 * payload is passed on.
 */
package com.syvinor.shake.internal

import androidx.recyclerview.widget.DiffUtil

class AttachmentDiffCallback : DiffUtil.ItemCallback<ChatItem>() {

    override fun areItemsTheSame(oldItem: ChatItem, newItem: ChatItem): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ChatItem, newItem: ChatItem): Boolean {
        // Attachments are compared only when both items are of the same kind; any other pair
        // counts as unchanged content.
        return when {
            oldItem is AttachmentItem && newItem is AttachmentItem ->
                oldItem.attachment == newItem.attachment
            oldItem is ImageItem && newItem is ImageItem ->
                oldItem.attachment == newItem.attachment
            oldItem is FileItem && newItem is FileItem ->
                oldItem.attachment == newItem.attachment
            else -> true
        }
    }

    override fun getChangePayload(oldItem: ChatItem, newItem: ChatItem): Any? {
        return when {
            oldItem is AttachmentItem && newItem is AttachmentItem -> newItem.attachment
            oldItem is ImageItem && newItem is ImageItem -> newItem.attachment
            oldItem is FileItem && newItem is FileItem -> newItem.attachment
            else -> super.getChangePayload(oldItem, newItem)
        }
    }
}
