/*
 * Fragments of the Shake screens, all drawn by one TicketScreenAdapter in a RecyclerView.
 * ScreenFragment sets up the list, the back button and the optional bar actions, and each subclass
 * hands a TicketScreen to adapter.setScreen, which replaces what is shown. HomeFragment builds its
 * screen from two ticket flows, while InspectFragment and ActivityHistoryFragment take ready
 * screens from view models kept in ServiceLocator's shared store. HistoryDetailFragment builds its
 * screen from its arguments. Navigation goes out through getListener(), which may be null, and
 * then clicks do nothing.
 */
package com.syvinor.shake.internal

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.Ticket
import com.syvinor.shake.ui.base.ThemedFragment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/** A screen that shows a TicketScreen under a bar with a back button and its own actions. */
internal abstract class ScreenFragment : ThemedFragment(R.layout.shake_sdk_fragment_screen) {

    /**
     * One adapter per fragment instance; subclasses call setScreen on it as often as their data
     * changes, and each call swaps the whole screen.
     */
    protected val adapter = TicketScreenAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.shake_sdk_screen_items).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.shake_sdk_screen_back).setOnClickListener { notifyBack() }
    }

    /**
     * Shows a bar button and binds it. It needs the view, so call it only from onViewCreated or
     * later, because requireView() throws before the view exists.
     */
    protected fun action(id: Int, onClick: () -> Unit) = requireView().findViewById<View>(id).apply {
        visibility = View.VISIBLE
        setOnClickListener { onClick() }
    }

    /**
     * The report the controller is composing; when none is held, this call builds a new manual
     * report.
     */
    protected fun report() = ServiceLocator.provideShakeController().getOrCreateReport()
}

/** New ticket, Chat, then the user's tickets: pending ones first, then those the server has. */
internal class HomeFragment : ScreenFragment() {

    init {
        connectChatWhileStarted()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Draws the two menu rows at once, before either ticket flow has emitted.
        show(emptyList())
        val pendingTickets = ObservePendingTicketsUseCase(
            ServiceLocator.provideReportManager(), ReportMapper(), ReportObservables(ServiceLocator.provideDatabase())
        ).execute(Unit)
        val dataSource = ServiceLocator.provideShakeDataSource()
        // With no server there is no data source, and flowOf(emptyList()) is used. Because combine
        // waits until each flow has emitted once, this lets the pending tickets show alone.
        val syncedTickets = dataSource?.observeTickets() as Flow<List<Ticket>>? ?: flowOf(emptyList())
        // Pending tickets come first: with 2 pending and 3 synced, the screen lists the two menu
        // rows, then 5 ticket rows in that order. Collection stops with the view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch { pendingTickets.combine(syncedTickets) { pending, synced -> pending + synced }.collect { show(it) } }
        // the user's tickets are fetched again whenever the user changes
        val fetchTickets = ServiceLocator.provideFetchTicketsUseCase() ?: return
        // dataSource is non-null here, since the fetch use case exists only when
        // provideShakeDataSource returns one.
        viewLifecycleOwner.lifecycleScope.launch { TicketListUseCase(dataSource!!).execute(Unit).collect { fetchTickets.execute() } }
    }

    private fun show(tickets: List<Ticket>) {
        // Rebuilt on every emission; each ticket row opens that ticket's chat and carries a badge
        // only while it is unread.
        val menu = listOf(
            MenuItem(R.drawable.shake_sdk_ic_new_ticket, R.string.shake_sdk_home_new_ticket) { getListener()?.showNewTicket() },
            MenuItem(R.drawable.shake_sdk_ic_chat, R.string.shake_sdk_home_chat) { getListener()?.showNewChat() }
        ) + tickets.map {
            MenuItem(R.drawable.shake_sdk_ic_ticket, title = it.title, badgeText = if (it.unread) getString(R.string.shake_sdk_home_unread) else null) {
                getListener()?.showChat(it.id)
            }
        }
        adapter.setScreen(TicketScreen().apply {
            items.add(HeaderItem(R.string.shake_sdk_home_title))
            items.add(ItemsSection(menu))
        })
    }
}

internal class InspectFragment : ScreenFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is created only when the shared store holds none of this class, so
        // report() and the providers are read once and kept across fragment recreation.
        val viewModel = ServiceLocator.provideViewModel {
            InspectTicketViewModel(
                requireActivity().application, report(), UserProvider(ServiceLocator.provideUserRepository()),
                AttachmentProvider(), TicketRepository(ShakeSession.getState())
            )
        }
        viewModel.getScreen().observe(viewLifecycleOwner) { adapter.setScreen(it) }
        // The emitted value is not read; any emission opens the activity history screen.
        viewModel.getActivityHistoryVisible().observe(viewLifecycleOwner) { getListener()?.showActivityHistory() }
        viewModel.getMetadataItems().observe(viewLifecycleOwner) {
            getListener()?.showHistoryDetail(R.string.shake_sdk_inspect_ticket_metadata_button, it)
        }
        viewModel.getCrashDetails().observe(viewLifecycleOwner) {
            getListener()?.showHistoryDetail(R.string.shake_sdk_inspect_ticket_crash_button, it)
        }
    }
}

/** The report's events, with filters and export; an event opens its details. */
internal class ActivityHistoryFragment : ScreenFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ServiceLocator.provideViewModel {
            ActivityHistoryViewModel(requireActivity().application, report(), LogExporter(), TicketRepository(ShakeSession.getState()))
        }
        viewModel.getItemsLiveData().observe(viewLifecycleOwner) { adapter.setScreen(it) }
        // Each of the seven detail streams emits a title and items, which are destructured and
        // passed on to open a detail screen.
        listOf(
            viewModel.systemDetail, viewModel.activityDetail, viewModel.userActionDetail, viewModel.networkDetail,
            viewModel.customLogDetail, viewModel.notificationDetail, viewModel.consoleLogDetail
        ).forEach { detail ->
            detail.observe(viewLifecycleOwner) { (title, items) -> getListener()?.showHistoryDetail(title, items) }
        }
        action(R.id.shake_sdk_screen_filter) {
            // Each toggle in the sheet sets the filter of that item's id.
            BottomSheetToggleDialog(R.string.shake_sdk_activity_history_dialog_title, viewModel.getFilterOptions()).apply {
                setListener { item, enabled -> viewModel.setFilterEnabled(item.id, enabled) }
            }.show(childFragmentManager, BottomSheetToggleDialog::class.java.simpleName)
        }
        action(R.id.shake_sdk_screen_export) { viewModel.exportLog() }
        viewModel.exportedFile.observe(viewLifecycleOwner) { file ->
            val context = requireContext()
            // The authority must match a FileProvider declared by the app, and the file must lie
            // in one of its paths, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".shake_sdk.files", file)
            // The read grant lets the chosen app open the content URI without storage access of
            // its own.
            val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(share, file.name))
        }
    }
}

/** The detail items of its arguments under their title. */
internal class HistoryDetailFragment : ScreenFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = requireArguments()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = arguments.getSerializable("detailFragment") as ArrayList<DetailItem>
        adapter.setScreen(TicketScreen().apply {
            // this.items names the screen's list, since a bare items would be the local list read
            // from the arguments.
            this.items.add(HeaderItem(arguments.getInt("detailFragmentTitle")))
            this.items.addAll(items)
        })
    }
}
