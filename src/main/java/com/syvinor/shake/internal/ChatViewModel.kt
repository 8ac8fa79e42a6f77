/*
 * Holds the chat screen state. Init starts collecting the user and sending-state flows and
 * publishes a first list. sendMessage shows the text at once as a "sending" item, then runs the
 * send use case in viewModelScope and posts its result to sentMessage. Any exception sets
 * loginRequired instead.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.domain.models.User
import com.syvinor.shake.internal.helpers.ObservableValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(
    application: Application,
    private val shakeReport: ShakeReport,
    private val sendMessageUseCase: SendMessageUseCase?,
    private val observeSendingUseCase: TicketRepository?,
    private val observeUserUseCase: ObserveUserUseCase?
) : AndroidViewModel(application) {

    private var pendingMessage: String? = null
    private var user: User? = null

    val items = MutableLiveData<TicketScreen>()
    val isLoading = ObservableValue<Boolean>()
    val sentMessage = ObservableValue<String>()
    val loginRequired = ObservableValue<Boolean>()

    init {
        observeUser()
        observeSending()
        showPendingMessage()
    }

    /**
     * Shows the message being sent before the server confirms it.
     */
    private fun showPendingMessage() {
        // Each call builds a new screen, so items holds at most the one pending message. With no
        // pending text, an empty screen is published.
        val itemList = TicketScreen()
        pendingMessage?.let {
            itemList.items.add(
                MessageItem(
                    message = it,
                    messageFailedStringResource = R.string.shake_sdk_new_chat_sending
                )
            )
        }
        items.value = itemList
    }

    private fun requireLogin() {
        loginRequired.value = true
    }

    fun setUser(user: User?) {
        this.user = user
    }

    /**
     * Sends a free-text message.
     */
    fun sendMessage(message: String) {
        // A missing or empty user id sets loginRequired, but the send below still goes ahead.
        if (user?.userId.isNullOrEmpty()) {
            requireLogin()
        }

        pendingMessage = message
        showPendingMessage()

        viewModelScope.launch {
            try {
                // With no send use case, the pending item stays on screen and nothing is sent.
                if (sendMessageUseCase == null) return@launch
                val ticket = sendMessageUseCase.execute(
                    SendMessageUseCase.Params(shakeReport, message)
                )
                withContext(Dispatchers.Main) {
                    sentMessage.value = ticket
                }
            } catch (e: Exception) {
                // Every failure from the send, whatever its cause, is reported as a login
                // requirement.
                withContext(Dispatchers.Main) {
                    requireLogin()
                }
            }
        }
    }

    private fun observeSending() {
        viewModelScope.launch {
            // A null use case skips collection. Otherwise each emitted flag is copied into
            // isLoading for as long as the scope lives.
            observeSendingUseCase?.execute()?.collect {
                isLoading.value = it
            }
        }
    }

    private fun observeUser() {
        viewModelScope.launch {
            // Each emitted user replaces the stored one, which sendMessage checks for a user id.
            observeUserUseCase?.execute()?.collect {
                setUser(it)
            }
        }
    }
}
