package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.Attachment

/** The moves between Shake's screens, made by the activity that hosts them. */
interface ShakeNavigator {
    fun showNewTicket()
    fun showNewChat()
    fun showChat(ticketId: String)
    fun showInspect()
    fun showActivityHistory()
    fun showHistoryDetail(title: Int, items: ArrayList<DetailItem>)
    fun showTicketMark(attachment: Attachment)
    fun recordVideo()
    fun grabScreenshot()
    fun closeShake()
    fun dismissShake()
    fun navigateBack()
}
