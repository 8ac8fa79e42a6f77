/*
 * Renders a TicketScreen's mixed list of items in a RecyclerView. TicketScreenAdapter picks a
 * layout for each item's class and uses that layout id as the view type. It creates the matching
 * BaseViewHolder, hands it the item and then calls bind. ItemsSection, TouchItem and SystemItem
 * have their own holders, and every other item falls to TextItemViewHolder. ItemsAdapter renders
 * the menu entries of one panel. Holders take colours from the theme loader that ServiceLocator
 * provides.
 */
package com.syvinor.shake.internal

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader
import com.syvinor.shake.internal.utils.ViewUtils

/**
 * Each holder receives its item through a field that onBindViewHolder sets, and draws it in bind,
 * so that field must be set before bind runs.
 */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()

    /**
     * The result may be null; callers then fall back to the view's own values.
     */
    fun themeLoader(): ShakeThemeLoader? = ServiceLocator.provideThemeLoader()
}

/** Shows a TicketScreen, choosing a view holder for each kind of item. */
class TicketScreenAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private var items: List<Any> = emptyList()

    /**
     * The list is copied, so later changes to screen.items show only after another setScreen, and
     * every call redraws the whole list.
     */
    fun setScreen(screen: TicketScreen) {
        items = ArrayList(screen.items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate it directly and
     * map it back to a holder. Any class not listed, such as HeaderItem, gets the text layout.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is ItemsSection -> R.layout.shake_sdk_item_panel
        is TouchItem -> R.layout.shake_sdk_item_user_action
        is SystemItem -> R.layout.shake_sdk_item_system_event
        else -> R.layout.shake_sdk_item_text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.shake_sdk_item_panel -> PanelViewHolder(view)
            R.layout.shake_sdk_item_user_action -> ActionViewHolder(view)
            R.layout.shake_sdk_item_system_event -> SystemEventViewHolder(view)
            else -> TextItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        // The casts hold because the view type and the holder both come from the same item's
        // class.
        when (holder) {
            is PanelViewHolder -> holder.component = item as ItemsSection
            is ActionViewHolder -> holder.component = item as TouchItem
            is SystemEventViewHolder -> holder.component = item as SystemItem
            is TextItemViewHolder -> holder.item = item
        }
        holder.bind()
    }
}

/** The items shown as one line of text: headers, subtitles, details and the history's other events. */
class TextItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

    /**
     * This is lateinit, so reading it before onBindViewHolder sets it throws.
     */
    lateinit var item: Any

    private val textView: TextView = itemView.findViewById(R.id.shake_sdk_item_text)

    override fun bind() {
        val context = itemView.context
        // The defaults are set again on every bind because holders are reused: 15sp, normal style,
        // the theme's text colour or the view's current one, and no click.
        var size = 15f
        var style = Typeface.NORMAL
        var color = themeLoader()?.getTextColor() ?: textView.currentTextColor
        var onClick: (() -> Unit)? = null
        // For example, a HeaderItem shows its string at 24sp bold, and a NetworkItem with
        // statusCode "404" and url "/a" shows "404  /a" in its own colour and size.
        textView.text = when (val item = item) {
            is HeaderItem -> context.getString(item.titleResId).also { size = 24f; style = Typeface.BOLD }
            is SubtitleItem -> context.getString(item.textResId)
            is DetailItem -> context.getString(item.titleResId) + "\n" + item.value
            is ActivityItem -> item.title.also { onClick = item.onClick }
            is NetworkItem -> "${item.statusCode}  ${item.url}".also {
                color = ContextCompat.getColor(context, item.colorRes)
                size = item.textSize
                onClick = item.onClick
            }
            is NotificationItem -> item.title.also { onClick = item.onClick }
            is LogItem -> "${item.level}: ${item.message}".also { onClick = item.onClick }
            is ConsoleLogItem -> item.message.also { onClick = item.onClick }
            is MessageItem -> item.message + "\n" + context.getString(item.messageFailedStringResource)
            else -> item.toString()
        }
        textView.textSize = size
        // Passing the current typeface keeps its family and changes only the style.
        textView.setTypeface(textView.typeface, style)
        textView.setTextColor(color)
        // onClick stays null for headers, subtitles, details and message items.
        ViewUtils.setClickListener(itemView, onClick)
    }
}

/** The menu entries of one panel. */
class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.MenuViewHolder>() {

    private var items: List<MenuItem> = emptyList()

    fun setItems(items: List<MenuItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MenuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.shake_sdk_item_menu, parent, false))

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.iconResId)
        // A non-null title wins over titleResId.
        holder.title.text = item.title ?: holder.itemView.context.getString(item.titleResId)
        holder.badge.text = item.badgeText
        // The badge is hidden only when badgeText is null; an empty string still shows it.
        holder.badge.visibility = if (item.badgeText == null) View.GONE else View.VISIBLE
        ViewUtils.setClickListener(holder.itemView, item.onClick)
    }

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.shake_sdk_menu_icon)
        val title: TextView = itemView.findViewById(R.id.shake_sdk_menu_title)
        val badge: TextView = itemView.findViewById(R.id.shake_sdk_menu_badge)
    }
}
