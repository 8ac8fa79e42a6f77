/*
 * Talks to the Shake server and mirrors tickets and chat into the DAO. SessionManager fetches a
 * client-credentials token into ShakeSession, and ApiAppRegistrar reports whether registration
 * succeeded. RemoteShakeDataSource sends reports under a mutex. flushQueue reads the unsynced
 * tickets, uploads each report's screenshot, video and files, posts the report, and then deletes
 * the local row. fetchChatNotifications pulls the changes since the sync time stored in
 * preferences, inserts the new messages and returns them as notifications. The observe methods
 * read back from the DAO.
 */
package com.syvinor.shake.internal

import com.google.gson.Gson
import com.syvinor.shake.ShakeInfo
import com.syvinor.shake.chat.ChatNotification
import com.syvinor.shake.internal.data.api.models.ReadTicketRequest
import com.syvinor.shake.internal.data.api.models.ReplyTicketRequest
import com.syvinor.shake.internal.data.db.models.DbChatMessage
import com.syvinor.shake.internal.data.db.models.DbTicket
import com.syvinor.shake.internal.domain.models.AppRegister
import com.syvinor.shake.internal.domain.models.RemoteUrl
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.PreferenceUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Call

/** Keeps the access token: a rejected one is replaced by a new one from the token route. */
class SessionManager(private val authApi: AuthApi) {
    /**
     * Blocks the calling thread until the refresh finishes, and the reason is ignored.
     */
    fun onUnauthorized(reason: String?) = runBlocking { refresh() }

    suspend fun refresh() {
        val response = authApi.fetchAuthToken("client_credentials", ShakeSession.getAppId(), ShakeSession.getClientSecret())
        if (response.isSuccessful) {
            // On a refused token request, the old token stays in ShakeSession.
            ShakeSession.setAccessToken(response.body()!!.accessToken)
        } else {
            Logger.log("Token refused: HTTP ${response.code()}")
        }
    }
}

class ApiAppRegistrar(private val api: ShakeApi) : AppRegistrar {
    override suspend fun validateApp(bundleId: String, platform: String): Boolean =
        registerApp(AppRegister(bundleId, platform, ShakeInfo.VERSION_NAME))

    override suspend fun registerApp(appRegister: AppRegister): Boolean = api.registerApp(appRegister).isSuccessful
}

/** The server's side of tickets, chat and reports, kept in step with the DAO. */
class RemoteShakeDataSource(
    private val api: ShakeApi,
    private val sessionManager: SessionManager,
    private val database: DatabaseDao,
    private val userRepository: UserRepository
) : ShakeDataSource {

    private val gson = Gson()
    private val queue = Mutex()
    private val state get() = ShakeSession.getState()

    /**
     * An empty server id counts as unregistered, so calls that need the user throw IOException.
     */
    private fun userId() = userRepository.user?.userId?.takeIf { it.isNotEmpty() } ?: throw IOException("No registered user")

    override suspend fun sendChatMessage(message: String, ticketId: String, userId: String) {
        val sent = api.replyToTicket(userId, ReplyTicketRequest(ticketId, message))
        // The message stored is the server's reply, with its id, author and time, rather than the
        // local text.
        database.insertChatMessage(DbChatMessage(sent.id, sent.ticketId, sent.message, sent.authorId, sent.createdAt))
    }

    override suspend fun markTicketRead(ticketId: String, lastMessageId: String) {
        api.readTicket(userId(), ReadTicketRequest(ticketId, lastMessageId))
        // The ticket is flagged locally only after the read call returns without throwing.
        database.updateTicketFlag(ticketId, true)
    }

    override suspend fun deleteTicket(ticketId: String) = database.deleteTicket(ticketId)

    override suspend fun setUserProperty(key: String, value: String) {
        // Adds or replaces one key. setMetadata marks the user unsynced, so syncUser sends the
        // change.
        userRepository.setMetadata((userRepository.user?.metadata ?: emptyMap()) + (key to value))
        userRepository.syncUser()
    }

    override suspend fun clearSession() {
        // The device token is removed on the server first. If that call throws, the token and the
        // local data are kept.
        api.deleteDeviceToken(PreferenceUtils.getString(ShakeSession.getContext(), "app_uuid"))
        ShakeSession.setAccessToken(null)
        database.clearTickets()
        database.clearChatMessages()
        userRepository.clearUser()
    }

    override suspend fun refreshSession() = sessionManager.refresh()

    /** Sends the pending reports, oldest first: files first, then the report; one that fails stays pending. */
    override suspend fun flushQueue() = queue.withLock {
        // The mutex makes a second caller wait until the first pass finishes, and then it reads
        // the unsynced rows again.
        withContext(Dispatchers.IO) {
            // sending stays true for the whole pass and is cleared in finally, even when reading
            // the tickets throws.
            state.sending.value = true
            try {
                for (ticket in database.unsyncedTickets) {
                    try {
                        // A row is deleted only after send returns. A failed upload or a refused
                        // report keeps the row for the next flush.
                        send(gson.fromJson(ticket.report, ShakeReport::class.java))
                        database.deleteTicket(ticket.id)
                    } catch (e: Exception) {
                        Logger.error("Report ${ticket.id} stays pending", e)
                    }
                }
            } finally {
                state.sending.value = false
            }
        }
    }

    /**
     * A non-success code throws, which ends send for that report. Otherwise the body's url is the
     * file's remote address.
     */
    private fun upload(path: String) = uploadFile(File(path)).execute().let {
        if (!it.isSuccessful) throw IOException("Upload failed: HTTP ${it.code()}")
        it.body()!!.url
    }

    private fun send(report: ShakeReport) {
        // The URLs are set on an object parsed from the row's JSON and are not written back. A
        // report that fails later is uploaded again in full on the next flush.
        report.localScreenshot?.let { report.screenshotUrl = upload(it) }
        report.localVideo?.let { report.videoUrl = upload(it) }
        report.localFiles.forEach { report.fileUrls[it.name] = upload(it.file.path) }
        // Crash reports go to the crash route with the app id, and all others go through
        // sendIssueReport.
        val call = if (report.isCrashReport) api.sendCrashReport(ShakeSession.getAppId(), report) else sendIssueReport(report)
        val response = call.execute()
        if (!response.isSuccessful) throw IOException("Report refused: HTTP ${response.code()}")
    }

    /**
     * When no sync time is stored the value is 0, which fetchChatNotifications sends as null.
     */
    override suspend fun getLastSyncTime(): Long =
        PreferenceUtils.getString(ShakeSession.getContext(), LAST_SYNC)?.toLong() ?: 0L

    override suspend fun isRegistered(): Boolean = userRepository.hasUser()

    /** The tickets the server has, newest first; pending reports are not among them. */
    override fun observeTickets(): Flow<List<Ticket>> = database.observeTickets().map { tickets ->
        (tickets as List<*>).filterIsInstance<DbTicket>().filter { it.isSynced }.sortedByDescending { it.updatedAt }
            .map { Ticket(it.id, it.title ?: "", !it.seen) }
    }

    override fun observeMessages(ticketId: String): Flow<List<DbChatMessage>> =
        database.observeChatMessages().map { messages -> (messages as List<*>).filterIsInstance<DbChatMessage>().filter { it.ticketId == ticketId } }

    override fun observeAppStatus(): Flow<*> = state.online

    /** Emits whenever the user changes. */
    override fun observeUser(): Flow<Unit> = userRepository.observeUser().map { }

    override fun watchTicket(ticketId: String): Flow<*> = database.observeTicket(ticketId)

    override suspend fun fetchTicket(ticketId: String): Ticket? {
        // Syncs with an empty device id before reading the ticket from the DAO.
        fetchChatNotifications("", getLastSyncTime())
        return database.getTicket(ticketId)?.let { Ticket(it.id, it.title ?: "") }
    }

    /**
     * Syncs the tickets changed since lastSync into the DAO; their new messages are the notifications.
     * A new message that the user did not write makes its ticket unseen again.
     */
    override suspend fun fetchChatNotifications(device: String, lastSync: Long): List<ChatNotification> {
        val userId = userId()
        // A lastSync of 0 or less is sent as null.
        val response = api.syncTickets(userId, lastSync.takeIf { it > 0 })
        val notifications = ArrayList<ChatNotification>()
        for (ticket in response.tickets) {
            // Messages that are already in the DAO are skipped, so only new ones become
            // notifications.
            val messages = ticket.messages.filter { database.getChatMessage(it.id) == null }
            val seen = database.getTicket(ticket.id)?.seen ?: false
            // For example, a seen ticket stays seen if every new message was written by the user
            // or if there are no new messages. A single message from someone else makes it unseen.
            // A ticket new to the DAO starts unseen.
            database.insertTickets(listOf(DbTicket(ticket.id, ticket.title, seen = seen && messages.all { it.authorId == userId })))
            database.insertChatMessages(messages.map { DbChatMessage(it.id, it.ticketId, it.message, it.authorId, it.createdAt) })
            messages.mapTo(notifications) { ChatNotification(it.ticketId, it.id, it.message) }
        }
        // The server's syncTime is stored only after every ticket has been inserted. If something
        // throws earlier, the old time is kept and the next call asks for the same range again.
        PreferenceUtils.putString(ShakeSession.getContext(), LAST_SYNC, response.syncTime.toString())
        return notifications
    }

    override fun uploadFile(file: File): Call<RemoteUrl> = api.uploadFile(part(file))

    override fun sendIssueReport(shakeReport: ShakeReport): Call<ResponseBody> =
        api.sendIssueReport(ShakeSession.getAppId(), shakeReport)

    override fun uploadAttachment(file: File): Call<ResponseBody> = api.uploadCrashReport(part(file))

    /**
     * Each upload is sent as one multipart part named file, carrying the file's own name.
     */
    private fun part(file: File) = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody())

    private companion object {
        const val LAST_SYNC = "last_sync"
    }
}
