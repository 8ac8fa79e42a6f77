// Stand-in for the SDK's server (not to be had here): a small in-memory HTTP server on loopback
// that does the work of the routes the SDK calls. The token route gives a new access token for
// the right client id and secret; every other route needs a token it gave. App and user
// registration, issue and crash reports (each makes a ticket), file uploads (it keeps the bytes
// and answers their URL), tickets sync, reply and read. Its url is what the SDK's
// ShakeSession.setServerUrl takes. Beside it, a socket.io server (netty-socketio) at socketUrl
// with the namespace "mobile": a client that shows a token it gave joins the room of its
// app_user_id, and a support reply to a ticket emits "ticket_chat_added" to the ticket's user.
package server

import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class ShakeServer(private val clientId: String, private val clientSecret: String) : AutoCloseable {

    class Message(val id: String, val ticket_id: String, val message: String, val author_id: String?, val created_at: Long)

    class Ticket(val id: String, val userId: String?, val crash: Boolean, val report: JsonObject, val title: String) {
        val messages = CopyOnWriteArrayList<Message>()
    }

    /** A request as it arrived: method, path and headers (names in lower case). */
    class Recorded(val method: String, val path: String, val headers: Map<String, String>)

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    val requests = CopyOnWriteArrayList<Recorded>()
    val tickets = CopyOnWriteArrayList<Ticket>()
    val files = ConcurrentHashMap<String, ByteArray>()
    val users = ConcurrentHashMap<String, JsonObject>()
    val apps = CopyOnWriteArrayList<JsonObject>()

    private val socket = SocketIOServer(Configuration().apply {
        hostname = http.address.hostString
        port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        setAuthorizationListener { handshake ->
            AuthorizationResult(handshake.httpHeaders.get("Authorization")?.removePrefix("Bearer ") in tokens)
        }
    })

    val url: String get() = "http://${http.address.hostString}:${http.address.port}/"
    val socketUrl: String get() = "http://${http.address.hostString}:${socket.configuration.port}/"

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        socket.addNamespace("/mobile").addConnectListener { client ->
            client.joinRoom(client.handshakeData.getSingleUrlParam("app_user_id"))
        }
        socket.start()
    }

    override fun close() {
        socket.stop()
        http.stop(0)
    }

    /** How many chat sockets of this user are connected now. */
    fun socketClients(userId: String) = socket.getNamespace("/mobile").getRoomOperations(userId).clients.size

    /** Forgets every token it gave, as when they expire. */
    fun expireTokens() = tokens.clear()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(Recorded(exchange.requestMethod, path, exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }))
        val (status, body) = try {
            route(exchange.requestMethod, path, exchange)
        } catch (e: Exception) {
            500 to mapOf("error" to e.toString())
        }
        val bytes = if (body is ByteArray) body else gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.write(bytes)
    }

    private fun json(exchange: HttpExchange) = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)

    private fun route(method: String, path: String, exchange: HttpExchange): Pair<Int, Any?> {
        if (path == "/auth/oauth2/token") return token(exchange)
        if (path.startsWith("/files/")) return files[path.removePrefix("/files/")]?.let { 200 to it } ?: (404 to null)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return 401 to mapOf("error" to "unauthorized")
        val user = Regex("/api/1.0/user_model/app_user/([^/]+)(/.*)?").matchEntire(path)?.groupValues
        val report = Regex("/api/1.0/(issue_tracking|crash_reporting)/apps/[^/]+").matchEntire(path)?.groupValues
        return when {
            method == "POST" && path == "/api/1.0/issue_tracking/apps" -> 200.also { apps.add(json(exchange)) } to mapOf("registered" to true)
            method == "POST" && path == "/api/1.0/user_model/app_user" ->
                UUID.randomUUID().toString().let { id -> users[id] = json(exchange); 200 to mapOf("id" to id) }
            method == "DELETE" && path == "/api/1.0/user_model/app_user" -> 200 to mapOf("deleted" to true)
            method == "POST" && path == "/api/1.0/files" -> 200 to mapOf("url" to url + "files/" + keep(exchange))
            method == "POST" && path == "/api/1.0/files/crash_report" -> 200 to mapOf("url" to url + "files/" + keep(exchange))
            report != null && method == "POST" -> 200 to mapOf("id" to newTicket(json(exchange), report[1] == "crash_reporting").id)
            user != null && user[2].isEmpty() && method == "POST" -> 200.also { users[user[1]] = json(exchange) } to mapOf("id" to user[1])
            user != null && user[2] == "/tickets_sync" -> 200 to sync(user[1], exchange.requestURI.query)
            user != null && user[2] == "/tickets/reply" -> 200 to reply(user[1], json(exchange))
            user != null && user[2] == "/tickets/read" ->
                200 to mapOf("ticket_id" to json(exchange)["ticket_id"].asString, "read" to true)
            else -> 404 to mapOf("error" to "no route")
        }
    }

    private fun token(exchange: HttpExchange): Pair<Int, Any?> {
        val form = exchange.requestBody.reader().readText().split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        if (form["client_id"] != clientId || form["client_secret"] != clientSecret) return 401 to mapOf("error" to "invalid_client")
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return 200 to mapOf("access_token" to token, "token_type" to "bearer")
    }

    private fun keep(exchange: HttpExchange): String {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").toMediaType().parameter("boundary")!!
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            val id = UUID.randomUUID().toString()
            files[id] = reader.nextPart()!!.body.readByteArray()
            return id
        }
    }

    /** A report makes a ticket titled with its description, which is also its first message. */
    private fun newTicket(report: JsonObject, crash: Boolean): Ticket {
        val title = report.getAsJsonArray("customFields")?.map { it.asJsonObject }
            ?.firstOrNull { it["type"]?.asString == "title" }?.get("value")?.asString ?: ""
        val userId = report["userId"]?.asString
        val ticket = Ticket(UUID.randomUUID().toString(), userId, crash, report, title)
        if (title.isNotEmpty()) ticket.messages.add(Message(UUID.randomUUID().toString(), ticket.id, title, userId, System.currentTimeMillis()))
        tickets.add(ticket)
        return ticket
    }

    /** The user's tickets with messages after last_sync, and the time of this sync. */
    private fun sync(userId: String, query: String?): Any {
        val since = query?.substringAfter("last_sync=", "")?.toLongOrNull() ?: 0
        val now = System.currentTimeMillis()
        val changed = tickets.filter { it.userId == userId && (since == 0L || it.messages.any { m -> m.created_at >= since }) }
        return mapOf("tickets" to changed.map { mapOf("id" to it.id, "title" to it.title, "messages" to it.messages) }, "sync_time" to now)
    }

    private fun reply(userId: String, request: JsonObject): Message {
        val ticket = tickets.first { it.id == request["ticket_id"].asString }
        return addMessage(ticket, request["message"].asString, userId)
    }

    private fun addMessage(ticket: Ticket, text: String, authorId: String?) =
        Message(UUID.randomUUID().toString(), ticket.id, text, authorId, System.currentTimeMillis()).also { ticket.messages.add(it) }

    /** The support team answers a ticket; its user hears of it on the chat socket. */
    fun replyAsSupport(ticketId: String, text: String): Message {
        val ticket = tickets.first { it.id == ticketId }
        val message = addMessage(ticket, text, null)
        ticket.userId?.let {
            socket.getNamespace("/mobile").getRoomOperations(it).sendEvent("ticket_chat_added", mapOf("ticket_id" to ticket.id, "message_id" to message.id))
        }
        return message
    }
}
