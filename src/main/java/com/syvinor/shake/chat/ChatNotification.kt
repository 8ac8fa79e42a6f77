package com.syvinor.shake.chat

/** A new message in one of the user's tickets. */
class ChatNotification(val ticketId: String, val messageId: String, val message: String)
