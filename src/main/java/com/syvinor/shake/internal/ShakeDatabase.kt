/*
 * Apart from table creation, all SQL goes through read, write and delete; each DAO method comes
 * down to choosing a kind, an id and parent extractor, or an extra WHERE clause for them. Writes
 * replace rows of kinds that have an id and append the rest, so events pile up until cleared. A
 * version counter in a MutableStateFlow ties writes to observers: collectors run their query once
 * when they start and again after each change, skipping equal results.
 */
package com.syvinor.shake.internal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.syvinor.shake.internal.data.db.models.DbChatMessage
import com.syvinor.shake.internal.data.db.models.DbChatParticipant
import com.syvinor.shake.internal.data.db.models.DbTicket
import com.syvinor.shake.internal.data.db.models.DbUser
import com.syvinor.shake.internal.domain.models.ActivityEvent
import com.syvinor.shake.internal.domain.models.ConsoleLogEvent
import com.syvinor.shake.internal.domain.models.LogEvent
import com.syvinor.shake.internal.domain.models.NetworkRequest
import com.syvinor.shake.internal.domain.models.NotificationEventResource
import com.syvinor.shake.internal.domain.models.SystemEvent
import com.syvinor.shake.internal.domain.models.TouchEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The DAO over one SQLite table: each row is one entity of a kind, kept as JSON, with its id and
 * the id of what it belongs to (a message's ticket, a participant's chat). Rows keep insertion
 * order; every write makes the observe flows read again.
 */
class ShakeDatabase(context: Context) : SQLiteOpenHelper(context, "shake_sdk.db", null, 1), DatabaseDao {

    private val gson = Gson()
    /**
     * Bumped after each write and delete. A StateFlow conflates, so collectors may see only the
     * last of several quick bumps.
     */
    private val version = MutableStateFlow(0L)

    override fun onCreate(db: SQLiteDatabase) {
        // seq AUTOINCREMENT gives the read order; synced defaults to 1 and is set to 0 only for
        // unsynced tickets.
        db.execSQL(
            "CREATE TABLE entity (seq INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, id TEXT, " +
                "parent TEXT, synced INTEGER NOT NULL DEFAULT 1, json TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * filter is appended to the SQL as given, and its ? marks take args after kind. For example,
     * read(DbTicket::class.java, TICKET, " AND id = ?", "42") runs WHERE kind = ? AND id = ? with
     * [ticket, 42].
     */
    private fun <T> read(type: Class<T>, kind: String, filter: String = "", vararg args: String): List<T> =
        readableDatabase.rawQuery("SELECT json FROM entity WHERE kind = ?$filter ORDER BY seq", arrayOf(kind, *args)).use {
            val rows = ArrayList<T>()
            while (it.moveToNext()) rows.add(gson.fromJson(it.getString(0), type))
            rows
        }

    /**
     * All values go in one transaction. If any step throws, endTransaction rolls all of them back,
     * the exception leaves write, and the version is not bumped.
     */
    private fun write(kind: String, values: List<Any>, id: (Any) -> String? = { null }, parent: (Any) -> String? = { null }) {
        writableDatabase.run {
            beginTransaction()
            try {
                for (value in values) {
                    // With an id, the old row of that kind and id is removed first, so the write
                    // replaces it and the new row moves to the end of seq order. Without an id,
                    // rows are always appended, duplicates included.
                    id(value)?.let { delete("entity", "kind = ? AND id = ?", arrayOf(kind, it)) }
                    insert("entity", null, ContentValues().apply {
                        put("kind", kind)
                        put("id", id(value))
                        put("parent", parent(value))
                        // Only a DbTicket whose isSynced is false is stored as 0, which is what
                        // getUnsyncedTickets selects.
                        put("synced", if ((value as? DbTicket)?.isSynced == false) 0 else 1)
                        put("json", gson.toJson(value))
                    })
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        version.value++
    }

    private fun delete(vararg kinds: String, filter: String = "", args: Array<String> = emptyArray()) {
        // Kinds are deleted one by one outside a transaction; the version is bumped once at the
        // end, even if nothing matched.
        for (kind in kinds) writableDatabase.delete("entity", "kind = ?$filter", arrayOf(kind, *args))
        version.value++
    }

    /**
     * distinctUntilChanged compares results with equals, so a write to another kind that leaves
     * this query's result equal emits nothing.
     */
    private fun <T> observe(query: () -> T): Flow<T> = version.map { query() }.distinctUntilChanged()

    // User
    override fun observeUser(): Flow<DbUser?> = observe { getUser() }

    /**
     * If several user rows exist, the one inserted last wins; insertUser keeps it to one.
     */
    override fun getUser(): DbUser? = read(DbUser::class.java, USER).lastOrNull()

    override fun insertUser(user: DbUser) {
        // Delete and insert are separate steps, each bumping the version, so observeUser may pass
        // through null between them.
        delete(USER)
        write(USER, listOf(user))
    }

    override fun clearUser() = delete(USER)

    /** Sets the end user id of the stored user with this user id. */
    override fun updateUserField(userId: String, value: String) {
        // Nothing happens when no user is stored or when its userId differs.
        getUser()?.takeIf { it.userId == userId }?.let { insertUser(it.copy(endUserId = value)) }
    }

    // Chat messages
    override fun insertChatMessage(message: DbChatMessage) = insertChatMessages(listOf(message))

    /**
     * parent is the message's ticketId, so getChatMessages matches a chat id against ticket ids.
     */
    override fun insertChatMessages(messages: List<DbChatMessage>) =
        write(MESSAGE, messages, { (it as DbChatMessage).id }, { (it as DbChatMessage).ticketId })

    override fun updateChatMessage(id: String, message: DbChatMessage) {
        // Removes the row with the given id, then upserts by message.id; if the two differ, the
        // message's own id becomes its key.
        delete(MESSAGE, filter = " AND id = ?", args = arrayOf(id))
        insertChatMessage(message)
    }

    override fun getChatMessage(messageId: String): DbChatMessage? =
        read(DbChatMessage::class.java, MESSAGE, " AND id = ?", messageId).firstOrNull()

    override fun getChatMessages(chatId: String): List<DbChatMessage> =
        read(DbChatMessage::class.java, MESSAGE, " AND parent = ?", chatId)

    override fun observeChatMessages(): Flow<List<DbChatMessage>> = observe { read(DbChatMessage::class.java, MESSAGE) }

    override fun clearChatMessages() = delete(MESSAGE)

    // Chat participants
    override fun getChatParticipants(): List<DbChatParticipant> = read(DbChatParticipant::class.java, PARTICIPANT)

    override fun observeChatParticipants(chatId: String): Flow<List<DbChatParticipant>> =
        observe { read(DbChatParticipant::class.java, PARTICIPANT, " AND parent = ?", chatId) }

    /**
     * Participant ids are scoped by chat: chat c1 and participant p7 give the key c1/p7. One
     * person in two chats therefore gets two rows, and reinserting them in c1 replaces only that
     * one.
     */
    override fun insertChatParticipants(participants: List<DbChatParticipant>) = write(
        PARTICIPANT, participants,
        { (it as DbChatParticipant).let { p -> p.chatId + "/" + p.id } }, { (it as DbChatParticipant).chatId }
    )

    // Tickets
    override fun updateTicketFlag(ticketId: String, seen: Boolean) {
        // Rewriting the ticket moves it to the end, so observeTickets lists it after the others.
        getTicket(ticketId)?.let { insertTickets(listOf(it.copy(seen = seen))) }
    }

    override fun observeTickets(): Flow<List<DbTicket>> = observe { getTickets() }

    override fun observeTicket(ticketId: String): Flow<DbTicket?> = observe { getTicket(ticketId) }

    override fun getTicket(ticketId: String): DbTicket? = read(DbTicket::class.java, TICKET, " AND id = ?", ticketId).firstOrNull()

    override fun getTickets(): List<DbTicket> = read(DbTicket::class.java, TICKET)

    override fun getUnsyncedTickets(): List<DbTicket> = read(DbTicket::class.java, TICKET, " AND synced = 0")

    override fun insertTickets(tickets: List<DbTicket>) = write(TICKET, tickets, { (it as DbTicket).id })

    /**
     * Only the ticket row goes; its chat messages stay.
     */
    override fun deleteTicket(ticketId: String) = delete(TICKET, filter = " AND id = ?", args = arrayOf(ticketId))

    override fun clearTickets() = delete(TICKET)

    // Events
    override fun insertSystemEvent(systemEvent: SystemEvent) = write(SYSTEM, listOf(systemEvent))

    /**
     * Events have no id, so each insert appends a row, and the same event written twice is kept
     * twice.
     */
    override fun insertActivityEvent(activityEvent: ActivityEvent) = write(ACTIVITY, listOf(activityEvent))

    override fun insertTouchEvent(touchEvent: TouchEvent) = write(TOUCH, listOf(touchEvent))

    override fun insertLogEvent(logEvent: LogEvent) = write(LOG, listOf(logEvent))

    override fun getActivityEvents(): List<ActivityEvent> = read(ActivityEvent::class.java, ACTIVITY)

    override fun getTouchEvents(): List<TouchEvent> = read(TouchEvent::class.java, TOUCH)

    override fun getLogEvents(): List<LogEvent> = read(LogEvent::class.java, LOG)

    override fun getSystemEvents(): List<SystemEvent> = read(SystemEvent::class.java, SYSTEM)

    /** Clears the recorded events of every kind. */
    override fun clearAll() = delete(SYSTEM, ACTIVITY, TOUCH, LOG, NETWORK, NOTIFICATION, CONSOLE)

    // Network requests
    override fun insertNetworkRequest(networkRequest: NetworkRequest) = write(NETWORK, listOf(networkRequest))

    override fun getNetworkRequests(): List<NetworkRequest> = read(NetworkRequest::class.java, NETWORK)

    // Notifications
    override fun insertNotificationEvent(event: NotificationEventResource) = write(NOTIFICATION, listOf(event))

    override fun getNotificationEvents(): List<NotificationEventResource> =
        read(NotificationEventResource::class.java, NOTIFICATION)

    /**
     * Notifications can be cleared alone; clearAll also removes them, together with the other
     * event kinds.
     */
    override fun clearNotificationEvents() = delete(NOTIFICATION)

    // Console logs
    override fun insertConsoleLogs(consoleLogEventList: List<ConsoleLogEvent>) = write(CONSOLE, consoleLogEventList)

    override fun getConsoleLogs(): List<ConsoleLogEvent> = read(ConsoleLogEvent::class.java, CONSOLE)

    override fun observeConsoleLogs(): Flow<List<ConsoleLogEvent>> = observe { getConsoleLogs() }

    /**
     * These strings are what the kind column holds, so a changed value leaves the rows stored
     * under the old one unread.
     */
    private companion object {
        const val USER = "user"
        const val MESSAGE = "chat_message"
        const val PARTICIPANT = "chat_participant"
        const val TICKET = "ticket"
        const val SYSTEM = "system_event"
        const val ACTIVITY = "activity_event"
        const val TOUCH = "touch_event"
        const val LOG = "log_event"
        const val NETWORK = "network_request"
        const val NOTIFICATION = "notification_event"
        const val CONSOLE = "console_log"
    }
}
