/*
 * On every emission of the report observable, rereads the pending reports, keeps only the
 * user-reported ones, sorts them newest first and maps them to tickets. flowOn runs that work on
 * the IO dispatcher.
 */
package com.syvinor.shake.internal

import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.Ticket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class ObservePendingTicketsUseCase(
    private val reportManager: ReportManager,
    private val reportMapper: ReportMapper,
    private val reportObservables: ReportObservables
) : BackgroundTask<Unit, Flow<List<Ticket>>>() {

    /**
     * The arguments are swapped so a later issueReportedTime sorts first; times 5 and 9 give the
     * order 9, 5. Null times compare lowest, so those reports come last.
     */
    class ReportTimeComparator : Comparator<ShakeReport> {
        override fun compare(o1: ShakeReport, o2: ShakeReport) =
            compareValues(o2.issueReportedTime, o1.issueReportedTime)
    }

    override fun execute(params: Unit): Flow<List<Ticket>> {
        return reportObservables.observeReports().map {
            reportManager.getPendingReports()
                .filter { it.userReported }
                .sortedWith(ReportTimeComparator())
                .let { reports ->
                    reportMapper.map(reports)
                }
        }.flowOn(Dispatchers.IO) // The reports are read off the main thread
    }
}
