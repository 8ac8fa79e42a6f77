/*
 * Builds the chat screens. NewChatFragment sends a first message through ChatViewModel, and when
 * sentMessage emits a ticket id it asks the navigator to show that ticket's chat. ChatFragment
 * watches the ticket and its messages from the data source, renders the messages through
 * ChatAdapter, and marks the ticket read up to the newest message each time the list changes. Both
 * screens use chatViews for the send box and the list. connectChatWhileStarted ties the chat
 * socket to the fragment's start and stop.
 */
package com.syvinor.shake.internal

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.data.db.models.DbChatMessage
import com.syvinor.shake.internal.data.db.models.DbTicket
import com.syvinor.shake.internal.utils.Logger
import com.syvinor.shake.ui.base.ThemedFragment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The chat socket is connected while a chat screen or Home is shown, for a registered user. */
internal fun Fragment.connectChatWhileStarted() {
    // The observer runs on every onStart and onStop, so the socket reconnects when the screen
    // comes back and disconnects each time it stops.
    lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
        override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
            val userId = ServiceLocator.provideUserRepository().user?.userId
            // Without a user id (null or "") no connection is made, but onStop still calls
            // disconnect.
            if (!userId.isNullOrEmpty()) ServiceLocator.provideChatSocketClient()?.connect(userId)
        }

        override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
            ServiceLocator.provideChatSocketClient()?.disconnect()
        }
    })
}

/**
 * The input is trimmed and blank text is ignored, leaving the box untouched; otherwise the box is
 * cleared before onSend runs, so "  hi " sends "hi". The returned list already has a vertical
 * LinearLayoutManager, so callers only set the adapter.
 */
private fun View.chatViews(onSend: (String) -> Unit): RecyclerView {
    findViewById<View>(R.id.shake_sdk_chat_send).setOnClickListener {
        val input = findViewById<EditText>(R.id.shake_sdk_chat_input)
        val text = input.text.toString().trim()
        if (text.isNotEmpty()) {
            input.setText("")
            onSend(text)
        }
    }
    return findViewById<RecyclerView>(R.id.shake_sdk_chat_items).also { it.layoutManager = LinearLayoutManager(context) }
}

/** A first message: it opens a ticket and then its chat. */
internal class NewChatFragment : ThemedFragment(R.layout.shake_sdk_fragment_chat) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.shake_sdk_screen_back).setOnClickListener { notifyBack() }
        val users = ServiceLocator.provideUserRepository()
        // The view model gets the controller's current or new report, a send use case over the
        // data source and the user repository, a ticket repository over the session state, and a
        // user observer.
        val viewModel = ServiceLocator.provideViewModel {
            ChatViewModel(
                requireActivity().application, ServiceLocator.provideShakeController().getOrCreateReport(),
                SendMessageUseCase(ServiceLocator.provideShakeDataSource(), users), TicketRepository(ShakeSession.getState()),
                ObserveUserUseCase(users)
            )
        }
        val adapter = TicketScreenAdapter()
        view.chatViews(viewModel::sendMessage).adapter = adapter
        // While isLoading is true the send button stays disabled.
        viewModel.items.observe(viewLifecycleOwner) { adapter.setScreen(it) }
        viewModel.isLoading.observe(viewLifecycleOwner) { view.findViewById<View>(R.id.shake_sdk_chat_send).isEnabled = !it }
        // The login notice is only ever made visible here; nothing in this screen hides it again.
        viewModel.loginRequired.observe(viewLifecycleOwner) { view.findViewById<View>(R.id.shake_sdk_chat_notice).visibility = View.VISIBLE }
        // sentMessage carries the new ticket's id to showChat; if getListener returns null, the
        // screen stays where it is.
        viewModel.sentMessage.observe(viewLifecycleOwner) { getListener()?.showChat(it) }
    }
}

/** The messages of the ticket in the arguments, live, with a reply box. */
internal class ChatFragment : ThemedFragment(R.layout.shake_sdk_fragment_chat) {

    /**
     * The observer is registered in init, before any lifecycle event, so it also sees the first
     * onStart.
     */
    init {
        connectChatWhileStarted()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.shake_sdk_screen_back).setOnClickListener { notifyBack() }
        // The ticket id must be in the arguments; if it is missing, the cast to String throws.
        val ticketId = requireArguments().getSerializable("ticketId") as String
        // Without a data source the screen keeps its back button but gets no adapter and no send
        // handler.
        val dataSource = ServiceLocator.provideShakeDataSource() ?: return
        // Without a user the id is "", so no message with a non-empty author counts as the user's
        // own.
        val userId = ServiceLocator.provideUserRepository().user?.userId ?: ""
        val adapter = ChatAdapter()
        // Each reply is launched in the view's lifecycle scope, so a send still running is
        // cancelled with the view. The box is already cleared, and a failure is only logged.
        view.chatViews { text ->
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    dataSource.sendChatMessage(text, ticketId, userId)
                } catch (e: Exception) {
                    Logger.error("Failed to send the reply", e)
                }
            }
        }.adapter = adapter
        // The title follows the ticket; for a null ticket or a null title the default chat title
        // is shown.
        viewLifecycleOwner.lifecycleScope.launch {
            (dataSource.watchTicket(ticketId) as Flow<DbTicket?>).collect {
                view.findViewById<TextView>(R.id.shake_sdk_chat_title).text = it?.title ?: getString(R.string.shake_sdk_chat_title)
            }
        }
        // Each emitted list replaces the adapter's list, and ListAdapter diffs it against the
        // previous one.
        viewLifecycleOwner.lifecycleScope.launch {
            (dataSource.observeMessages(ticketId) as Flow<List<DbChatMessage>>).collect { messages ->
                adapter.submitList(messages.map { TextItem(it.id, it.message, it.authorId == userId) })
                // The read mark uses the last message's id, so an empty list marks nothing; a
                // failure is logged and collection goes on.
                messages.lastOrNull()?.let {
                    try {
                        dataSource.markTicketRead(ticketId, it.id)
                    } catch (e: Exception) {
                        Logger.error("Failed to mark the ticket read", e)
                    }
                }
            }
        }
        // Starts a ticket fetch so the watched flows can receive updates; it is skipped when no
        // use case is provided.
        ServiceLocator.provideFetchTicketsUseCase()?.execute()
    }
}

/**
 * Shows every chat item as a single TextView inflated from the text item layout.
 */
internal class ChatAdapter : ListAdapter<ChatItem, ChatAdapter.ChatViewHolder>(AttachmentDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.shake_sdk_item_text, parent, false) as TextView)

    /** The user's own messages stand on the right. */
    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val item = getItem(position)
        // Only a TextItem can be the user's own; for example, a TextItem with mine set stands on
        // the right in the accent colour. Attachments of any kind stay on the left in the normal
        // text colour.
        val mine = item is TextItem && item.mine
        // The when covers the four item kinds, and each attachment kind shows its attachment value
        // as text.
        holder.text.text = when (item) {
            is TextItem -> item.message
            is AttachmentItem -> item.attachment
            is ImageItem -> item.attachment
            is FileItem -> item.attachment
        }
        holder.text.gravity = if (mine) Gravity.END else Gravity.START
        holder.text.setTextColor(ContextCompat.getColor(holder.text.context, if (mine) R.color.shake_sdk_accent else R.color.shake_sdk_text))
    }

    class ChatViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
