package com.syvinor.shake.internal.data.db.models

data class DbUser(
    val id: Int = 0,
    val userId: String? = null,
    val endUserId: String? = null,
    val metadata: Map<String, String>? = null,
    val isSynced: Boolean = false
)

/** A ticket: synced from the server, or a report kept as JSON until it is sent. */
data class DbTicket(
    val id: String,
    val title: String? = null,
    val report: String? = null,
    val isSynced: Boolean = true,
    val seen: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
)

data class DbChatMessage(
    val id: String,
    val ticketId: String,
    val message: String,
    val authorId: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)

data class DbChatParticipant(
    val id: String,
    val chatId: String,
    val name: String? = null
)
