package com.syvinor.shake.internal

import java.io.Serializable

/** What a screen shows: its items, top to bottom, each shown by its own kind of view holder. */
class TicketScreen {
    val items = ArrayList<Any>()
}

class HeaderItem(val titleResId: Int)

class SubtitleItem(val textResId: Int)

/** A titled value: a row of the detail screens. */
class DetailItem(val titleResId: Int, val value: String?) : Serializable

/** A group of menu entries shown together in one panel. */
class ItemsSection(val items: List<MenuItem>)

class MenuItem(
    val iconResId: Int,
    val titleResId: Int = 0,
    val badgeText: String? = null,
    val title: String? = null,
    val onClick: () -> Unit
)

class ActivityItem(val title: String, val onClick: () -> Unit)

class TouchItem(val label: String, val iconRes: Int, val onClick: () -> Unit)

typealias ActionComponent = TouchItem

class SystemItem(val content: String, val onClick: () -> Unit)

typealias SystemEventComponent = SystemItem

class NetworkItem(val url: String, val statusCode: String, val colorRes: Int, val textSize: Float, val onClick: () -> Unit)

class NotificationItem(val title: String, val onClick: () -> Unit)

class LogItem(val message: String, val level: String, val onClick: () -> Unit)

class ConsoleLogItem(val message: String, val onClick: () -> Unit)
