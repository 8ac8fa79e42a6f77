/*
 * Manages a single socket.io connection for ticket chat. connect builds a websocket-only socket
 * with the user id as a query parameter and a bearer header, registers the message and connect
 * listeners, and starts it; disconnect tears it down and clears the reference so the next connect
 * builds a new socket. Both methods log failures instead of throwing.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.utils.log
import io.socket.client.IO
import io.socket.client.Socket

internal class ChatSocketClient(
    private val serverUrl: String,
    private val newMessageListener: ChatMessageListener,
    private val chatReconnectEventListener: TicketsReconnectListener,
) {

    /**
     * Null before the first connect and after disconnect.
     */
    private var socket: Socket? = null

    fun disconnect() {
        try {
            if (socket == null) {
                return
            }
            socket?.disconnect()
            socket = null
            log("Chat web socket disconnected.")
        } catch (e: Exception) {
            log("Failed to disconnect socket server.", e)
        }
    }

    fun connect(userId: String) {
        try {
            log("Connecting chat web socket.")

            // we are already connected to prevent double connections
            if (socket?.connected() == true) {
                return
            }

            // a socket that is still connecting is closed before it is replaced
            socket?.disconnect()

            // set auth header for connection url
            val accessToken = ShakeSession.getAccessToken()
            val bearerToken = "Bearer $accessToken"
            val opts: IO.Options = IO.Options()
            opts.query = "app_user_id=${userId}"
            opts.extraHeaders = mapOf("Authorization" to listOf(bearerToken))
            opts.transports = arrayOf("websocket")

            // The server URL is joined directly with "mobile", so it needs a trailing slash to
            // form a path.
            socket = IO.socket("${serverUrl}mobile", opts)
            socket?.on("ticket_chat_added", newMessageListener)

            // The call count is reset before the listener is attached, so it counts from zero for
            // this new socket.
            chatReconnectEventListener.resetCallCount()
            socket?.on("connect", chatReconnectEventListener)

            socket?.connect()
            log("Chat web socket connected.")
        } catch (e: Exception) {
            log("Failed to connect chat websocket.", e)
        }
    }

}
