/*
 * Tests the chat flow end to end against the ShakeServer that ServerTest starts for each test. A
 * registered user sends a first message from the new-chat screen, and the tests check the ticket
 * the server stores, the fragment the activity moves to, the socket that carries support replies
 * and what Home then lists. Network and socket work finish off the main thread, so most checks
 * poll with idleUntil, which drains the main looper between tries. Further tests cover connect and
 * disconnect races on the socket client, when the reconnect listener syncs tickets, the order of
 * pending tickets and what a failed send shows.
 */
package com.syvinor.shake.internal

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.CustomField
import com.syvinor.shake.report.ReportType
import com.syvinor.shake.ui.ShakeActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.ShakeServer

@RunWith(RobolectricTestRunner::class)
class ChatTest : ServerTest() {

    /**
     * Sets an end-user id and syncs the user with the server, blocking until that is done. Returns
     * the user id that the later assertions compare with ticket owners and socket clients; the !!
     * throws if the sync left no user.
     */
    private fun register() = runBlocking {
        val users = ServiceLocator.provideUserRepository()
        users.setEndUserId("ann@example.com")
        users.syncUser()
        users.user!!.userId
    }

    /**
     * The fragment added last is taken as the screen on top.
     */
    private fun ShakeActivity.top() = supportFragmentManager.fragments.last()

    /**
     * Returns the text of every TextView under the given RecyclerView of the top fragment, in
     * depth-first order. Returns an empty list when that fragment has no view or no such list, so
     * the polling checks simply retry.
     */
    private fun ShakeActivity.shows(list: Int): List<String> {
        val items = top().view?.findViewById<RecyclerView>(list) ?: return emptyList()
        // Views that are neither a TextView nor a ViewGroup add nothing; a ViewGroup adds the
        // texts of its children in index order.
        fun texts(view: View): List<String> = if (view is TextView) listOf(view.text.toString())
        else (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
        return texts(items)
    }

    private fun newChat(message: String): ShakeActivity {
        // Screen code 99 opens the new-chat screen, as ShakeActivityTest also asserts; setup()
        // takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ShakeActivity::class.java, Intent().putExtra("shakeScreen", 99)).setup().get()
        // Drains posted main-thread work so that the input field and the send button are in place
        // before the message is typed.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.shake_sdk_chat_input).setText(message)
        // The main looper is not idled after the click, so callers must wait for the effects of
        // the send themselves.
        activity.findViewById<View>(R.id.shake_sdk_chat_send).performClick()
        return activity
    }

    @Test
    fun aFirstMessageCreatesATicketAndOpensItsChat() {
        val userId = register()
        val activity = newChat("Where is my order?")
        // Waits until the activity has moved from the new-chat screen to the chat screen.
        idleUntil { activity.top() is ChatFragment }
        // single() fails if the send created no ticket or more than one.
        val ticket = server.tickets.single()
        assertEquals(userId, ticket.userId)
        assertEquals(listOf("Where is my order?"), ticket.messages.map { it.message })
        // The chat screen receives the id of the server ticket as its serializable "ticketId"
        // argument.
        assertEquals(ticket.id, activity.top().requireArguments().getSerializable("ticketId"))
        idleUntil { activity.shows(R.id.shake_sdk_chat_items) == listOf("Where is my order?") }
    }

    @Test
    fun aReplyArrivesThroughTheSocketAndShowsAndHomeListsTheTicket() {
        val userId = register()
        val activity = newChat("Where is my order?")
        // Waits until exactly one socket for this user is open and the first message is shown, so
        // the reply below is not pushed before anything listens for it.
        idleUntil { activity.top() is ChatFragment && server.socketClients(userId) == 1 && activity.shows(R.id.shake_sdk_chat_items).isNotEmpty() }
        server.replyAsSupport(server.tickets.single().id, "It ships today")
        // The reply must appear below the user's own message, in the order it was sent.
        idleUntil { activity.shows(R.id.shake_sdk_chat_items) == listOf("Where is my order?", "It ships today") }

        // Back from the chat returns to Home, which must now list the ticket.
        activity.onBackPressed()
        idleUntil { activity.top() is HomeFragment && "Where is my order?" in activity.shows(R.id.shake_sdk_screen_items) }
        // Checks that the "Chat with us" entry is listed above the ticket row.
        activity.shows(R.id.shake_sdk_screen_items).let { assertTrue(it.indexOf("Chat with us") < it.indexOf("Where is my order?")) }
    }

    @Test
    fun aReplyToAReadTicketShowsNewOnHomeButTheUsersOwnMessageDoesNot() {
        val userId = register()
        val activity = newChat("Where is my refund?")
        // Waits until the local database marks the ticket as seen, which opening its chat should
        // have done.
        idleUntil { activity.top() is ChatFragment && server.socketClients(userId) == 1 && ServiceLocator.provideDatabase().getTicket(server.tickets.single().id)?.seen == true }
        activity.onBackPressed()
        fun home() = activity.shows(R.id.shake_sdk_screen_items)
        idleUntil { activity.top() is HomeFragment && "Where is my refund?" in home() && server.socketClients(userId) == 1 }
        val ticket = server.tickets.single()
        // Adds a message from the user themselves straight into the server's ticket, as if it had
        // been sent from another client, without any socket push.
        ticket.messages.add(ShakeServer.Message("from-web", ticket.id, "Any news?", userId, System.currentTimeMillis()))
        // Pulls chat notifications directly so that the message above reaches the app without a
        // socket event.
        runBlocking { ServiceLocator.provideShakeDataSource()!!.fetchChatNotifications("", 0) }
        shadowOf(Looper.getMainLooper()).idle()
        // A message written by the user must not mark the ticket as new on Home.
        assertFalse("new" in home())

        server.replyAsSupport(ticket.id, "Did it arrive?")
        // A support reply pushed over the socket must mark the ticket as new.
        idleUntil { "new" in home() }
    }

    @Test
    fun aSocketStillConnectingIsClosedWhenLeftOrReplaced() {
        val userId = register()
        // The socket client is driven directly here, with no screen involved.
        val client = ServiceLocator.provideChatSocketClient()!!
        client.connect(userId)
        // Disconnects straight after connecting, before the connection can be established.
        client.disconnect()
        // A fixed wait is used because the check is that no connection appears at all, which
        // polling could not show.
        Thread.sleep(1000)
        assertEquals(0, server.socketClients(userId))

        client.connect(userId)
        // Two connects in a row: the first attempt must be closed, so that only one connection
        // remains once things settle.
        client.connect(userId)
        idleUntil { server.socketClients(userId) > 0 }
        Thread.sleep(1000)
        assertEquals(1, server.socketClients(userId))
        client.disconnect()
        idleUntil { server.socketClients(userId) == 0 }
    }

    @Test
    fun aReconnectButNotTheFirstConnectFetchesTickets() {
        register()
        // The listener wraps the fetch-tickets use case. Per the assertions below, the first call
        // after creation or after resetCallCount syncs nothing, while later calls do.
        val listener = TicketsReconnectListener(ServiceLocator.provideFetchTicketsUseCase()!!)
        // Counts ticket syncs sent with a token, leaving out the first tokenless attempt that the
        // API repeats after fetching a token.
        fun syncs() = server.requests.count { it.path.endsWith("/tickets_sync") && it.headers["authorization"] != "Bearer null" }
        listener.call()
        // A fixed wait, then the check that no sync was sent.
        Thread.sleep(300)
        assertEquals(0, syncs())
        listener.call()
        idleUntil { syncs() == 1 }
        listener.resetCallCount()
        listener.call()
        Thread.sleep(300)
        assertEquals(1, syncs())
    }

    @Test
    fun pendingTicketsComeNewestFirstAndOnlyUserReportedOnes() {
        // Clears the server URL before the reports are submitted, so they are read back as pending
        // tickets.
        ShakeSession.setServerUrl(null)
        val manager = ServiceLocator.provideReportManager()
        fun submit(type: ReportType, title: String) {
            val report = ServiceLocator.provideShakeReportBuilder().setReportType(type).buildReport()
            report.customFields = listOf(CustomField("title", "Description", title))
            manager.submit(report, null)
            // The short sleep keeps the creation times of successive reports apart, which makes
            // their order deterministic.
            Thread.sleep(5)
        }
        submit(ReportType.MANUAL, "older")
        // A FATAL report is a crash, not a user report, so the pending list must leave it out.
        submit(ReportType.FATAL, "crash")
        submit(ReportType.MANUAL, "newer")
        val tickets = runBlocking {
            // Builds the use case by hand from the manager, a mapper and observables over the
            // database, then takes its first emission.
            ObservePendingTicketsUseCase(manager, ReportMapper(), ReportObservables(ServiceLocator.provideDatabase())).execute(Unit).first()
        }
        assertEquals(listOf("newer", "older"), tickets.map { it.title })
    }

    @Test
    fun aFailedSendRaisesLoginRequired() {
        register()
        // The server is closed before the send, so the send fails.
        server.close()
        val activity = newChat("Hello?")
        val notice = activity.findViewById<View>(R.id.shake_sdk_chat_notice)
        // The notice starts hidden and becomes visible once the send has failed, while the
        // activity stays on the new-chat screen.
        assertEquals(View.GONE, notice.visibility)
        idleUntil { notice.visibility == View.VISIBLE }
        assertTrue(activity.top() is NewChatFragment)
    }
}
