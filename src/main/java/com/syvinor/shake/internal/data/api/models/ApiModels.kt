package com.syvinor.shake.internal.data.api.models

import com.google.gson.annotations.SerializedName

class RegisterUserRequest(@SerializedName("end_user_id") val endUserId: String, val metadata: Map<String, String>)

class RegisterUserResponse(val id: String)

class UpdateUserRequest(@SerializedName("end_user_id") val endUserId: String, val metadata: Map<String, String>)

class UpdateUserResponse(val id: String)

/** A reply to a ticket; without a ticket id the server opens a new ticket with it. */
class ReplyTicketRequest(@SerializedName("ticket_id") val ticketId: String?, val message: String)

class ReadTicketRequest(@SerializedName("ticket_id") val ticketId: String, @SerializedName("last_message_id") val lastMessageId: String?)

class ReadTicketResponse(@SerializedName("ticket_id") val ticketId: String, val read: Boolean)

class ApiChatMessage(
    val id: String,
    @SerializedName("ticket_id") val ticketId: String,
    val message: String,
    @SerializedName("author_id") val authorId: String?,
    @SerializedName("created_at") val createdAt: Long
)

/** The user's tickets changed since the last sync, and the time of this sync. */
class FetchTicketsResponse(val tickets: List<ApiTicket>, @SerializedName("sync_time") val syncTime: Long) {
    class ApiTicket(val id: String, val title: String, val messages: List<ApiChatMessage>)
}
