package com.syvinor.shake.internal

import com.google.gson.Gson
import com.syvinor.shake.internal.data.db.models.DbTicket
import com.syvinor.shake.internal.domain.models.ShakeReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Submitted reports wait in the DAO as unsynced tickets, the report kept as JSON, until sent. */
class ReportManager(private val database: DatabaseDao, private val send: suspend () -> Unit) {

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun submit(report: ShakeReport, onSubmitted: (() -> Unit)?) {
        database.insertTickets(listOf(DbTicket(report.id, report = gson.toJson(report), isSynced = false)))
        onSubmitted?.invoke()
        sendPending()
    }

    /** Sends the waiting reports in the background. */
    fun sendPending() {
        scope.launch { send() }
    }

    fun getPendingReports(): List<ShakeReport> =
        database.unsyncedTickets.mapNotNull { ticket -> ticket.report?.let { gson.fromJson(it, ShakeReport::class.java) } }
}
