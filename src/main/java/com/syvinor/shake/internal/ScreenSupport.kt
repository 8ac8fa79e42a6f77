package com.syvinor.shake.internal

import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.ExclusionStrategy
import com.syvinor.shake.internal.domain.models.ActivityHistoryEvent
import com.syvinor.shake.internal.domain.models.ActivityEvent
import com.syvinor.shake.internal.domain.models.ConsoleLogEvent
import com.syvinor.shake.internal.domain.models.LogEvent
import com.syvinor.shake.internal.domain.models.NetworkRequest
import com.syvinor.shake.internal.domain.models.NotificationEventResource
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.SystemEvent
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.internal.domain.models.TouchEvent
import com.syvinor.shake.internal.domain.models.User
import java.io.File
import kotlinx.coroutines.flow.Flow

/** The user the report is sent for. */
class UserProvider(private val userRepository: UserRepository) {
    suspend fun execute(): User? = userRepository.user
}

/** The data the SDK collected by itself for a report, as indented JSON. */
class AttachmentProvider {
    class ReportAttachmentSource(val shakeReport: ShakeReport)

    fun getAttachment(source: ReportAttachmentSource): String? = GsonBuilder().setPrettyPrinting()
        .setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipField(field: FieldAttributes) = field.name in USER_GIVEN
            override fun shouldSkipClass(clazz: Class<*>) = false
        })
        .create().toJson(source.shakeReport)

    private companion object {
        /** What the user or the host gave, shown elsewhere. */
        val USER_GIVEN = setOf("activityHistory", "blackBox", "threads", "metadata", "customFields", "tags", "localFiles", "localScreenshot", "localVideo")
    }
}

/** Whether reports are being sent right now (ShakeState.sending). */
class TicketRepository(private val state: ShakeState) {
    @Suppress("UNCHECKED_CAST")
    fun execute(): Flow<Boolean> = state.sending as Flow<Boolean>
}

/** Writes events to a log file, one line each, oldest first. */
class LogExporter {
    class Request(val path: String, val events: List<ActivityHistoryEvent>)

    fun export(request: Request) {
        File(request.path).printWriter().use { out ->
            request.events.sortedBy { it.timestamp }.forEach { out.println("${it.timestamp} ${it.activityHistoryEventType} ${describe(it)}") }
        }
    }

    private fun describe(event: ActivityHistoryEvent) = when (event) {
        is TouchEvent -> "${event.className} ${event.property}"
        is ActivityEvent -> event.activity
        is SystemEvent -> event.state
        is NetworkRequest -> "${event.method} ${event.url} ${event.statusCode}"
        is NotificationEventResource -> event.title
        is LogEvent -> "${event.level} ${event.message}"
        is ConsoleLogEvent -> event.message
        else -> ""
    }
}

/** Pending reports as tickets: titled with their description. */
class ReportMapper {
    fun map(reports: List<ShakeReport>): List<Ticket> =
        reports.map { report -> Ticket(report.id, report.customFields?.firstOrNull { it.type == "title" }?.value ?: "") }
}

/** Emits whenever the stored reports change. */
class ReportObservables(private val database: DatabaseDao) {
    fun observeReports(): Flow<*> = database.observeTickets()
}
