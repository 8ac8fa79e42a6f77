package com.syvinor.shake.internal

import com.google.gson.Gson
import com.syvinor.shake.internal.data.db.models.DbTicket
import com.syvinor.shake.internal.domain.models.ShakeReport

/** Submitted reports wait in the DAO as unsynced tickets, the report kept as JSON, until sent. */
class ReportManager(private val database: DatabaseDao) {

    private val gson = Gson()

    fun submit(report: ShakeReport, onSubmitted: (() -> Unit)?) {
        database.insertTickets(listOf(DbTicket(report.id, report = gson.toJson(report), isSynced = false)))
        onSubmitted?.invoke()
    }

    fun getPendingReports(): List<ShakeReport> =
        database.unsyncedTickets.mapNotNull { ticket -> ticket.report?.let { gson.fromJson(it, ShakeReport::class.java) } }
}
