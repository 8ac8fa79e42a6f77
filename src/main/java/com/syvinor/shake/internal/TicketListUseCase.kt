/*
 * Exposes the data source's user observation as a flow of Unit and ignores the task's params.
 */
package com.syvinor.shake.internal

import kotlinx.coroutines.flow.Flow

internal class TicketListUseCase(private val ticketRepository: ShakeDataSource) :
    BackgroundTask<Unit, Flow<Unit?>>() {

    override fun execute(params: Unit?): Flow<Unit?> {
        @Suppress("UNCHECKED_CAST")
        return ticketRepository.observeUser() as Flow<Unit?>
    }
}
