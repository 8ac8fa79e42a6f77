package com.syvinor.shake.internal

import com.google.gson.JsonParser
import com.syvinor.shake.internal.domain.models.CustomField
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.User
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.internal.utils.PreferenceUtils
import io.socket.emitter.Emitter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A row of the chat: a message, or an attachment of one. */
sealed class ChatItem {
    abstract val id: String
}

class TextItem(override val id: String, val message: String, val mine: Boolean) : ChatItem()

class AttachmentItem(override val id: String, val attachment: String) : ChatItem()

class ImageItem(override val id: String, val attachment: String) : ChatItem()

class FileItem(override val id: String, val attachment: String) : ChatItem()

/** A message being sent, with the label shown under it until it is. */
class MessageItem(val message: String, val messageFailedStringResource: Int)

class ObserveUserUseCase(private val userRepository: UserRepository) {
    @Suppress("UNCHECKED_CAST")
    fun execute(): Flow<User> = userRepository.observeUser() as Flow<User>
}

/** A first message opens a ticket for the registered user; the answer is the ticket's id. */
class SendMessageUseCase(private val dataSource: ShakeDataSource?, private val userRepository: UserRepository) {

    class Params(val shakeReport: ShakeReport, val message: String)

    suspend fun execute(params: Params): String = withContext(Dispatchers.IO) {
        val source = dataSource ?: throw IOException("No server is set")
        val userId = userRepository.user?.userId?.takeIf { it.isNotEmpty() } ?: throw IOException("Chat needs a registered user")
        params.shakeReport.userId = userId
        params.shakeReport.customFields = listOf(CustomField("title", "Description", params.message))
        val response = source.sendIssueReport(params.shakeReport).execute()
        if (!response.isSuccessful) throw IOException("Ticket refused: HTTP ${response.code()}")
        val ticketId = JsonParser.parseString(response.body()!!.string()).asJsonObject["id"].asString
        source.fetchChatNotifications(deviceId(), source.lastSyncTime)
        ticketId
    }
}

private fun deviceId() = PreferenceUtils.getString(ShakeSession.getContext(), "app_uuid") ?: ""

/** Syncs the user's tickets and their messages into the DAO, in the background. */
class FetchTicketsUseCase(private val dataSource: ShakeDataSource) : BackgroundTask<Unit, Unit>() {
    override fun execute(params: Unit?) {
        scope.launch {
            try {
                dataSource.fetchChatNotifications(deviceId(), dataSource.lastSyncTime)
            } catch (e: Exception) {
                Logger.error("Failed to fetch tickets", e)
            }
        }
    }

    fun execute() = execute(Unit)
}

/** A new chat message on the socket: the tickets are fetched again. */
class ChatMessageListener(private val fetchTicketsUseCase: FetchTicketsUseCase) : Emitter.Listener {
    override fun call(vararg args: Any?) = fetchTicketsUseCase.execute()
}
