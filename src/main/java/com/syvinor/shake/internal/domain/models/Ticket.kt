/*
 * A ticket as the chat list shows it; unread defaults to false.
 */
package com.syvinor.shake.internal.domain.models

data class Ticket(val id: String, val title: String, val unread: Boolean = false)
