package com.syvinor.shake.internal

import io.socket.emitter.Emitter

class TicketsReconnectListener(
    private val fetchTicketsUseCase: FetchTicketsUseCase
) : Emitter.Listener {

    private var callCount = 0

    /**
     * After a reset, the next callback is skipped again.
     */
    fun resetCallCount() {
        callCount = 0
    }

    override fun call(vararg args: Any?) {
        // The first callback is skipped; tickets are fetched only from the second callback on.
        callCount++
        if (callCount > 1) {
            fetchTicketsUseCase.execute()
        }
    }
}
