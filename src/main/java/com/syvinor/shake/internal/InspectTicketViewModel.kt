/*
 * Drives the inspect-ticket screen for one ShakeReport. On construction it publishes a
 * TicketScreen (header, subtitle, menu section) and starts collecting the repository's
 * upload-state flow into uploading. Each menu entry's click handler writes to its own
 * ObservableValue (activityHistoryVisible, metadataItems or crashDetails), and the UI reads these
 * through the getters. Metadata is built in a coroutine because buildMetadataItems suspends, while
 * crash details are built synchronously. Both coroutines run in viewModelScope and end when the
 * view model is cleared.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.syvinor.shake.R
import com.syvinor.shake.internal.domain.models.ActivityHistoryEvent
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.helpers.ObservableValue
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class InspectTicketViewModel(
    application: Application,
    private val shakeReport: ShakeReport,
    private val userProvider: UserProvider?,
    private val attachmentProvider: AttachmentProvider?,
    private val ticketRepository: TicketRepository?
) : AndroidViewModel(application) {

    private val screen = MutableLiveData<TicketScreen>()

    private val activityHistoryVisible = ObservableValue<Boolean>()
    private val crashDetails = ObservableValue<ArrayList<DetailItem>>()
    private val metadataItems = ObservableValue<ArrayList<DetailItem>>()
    private val uploading = ObservableValue<Boolean>()

    init {
        showTicketScreen()
        observeUploadState()
    }

    private fun showTicketScreen() {
        val ticketScreen = TicketScreen()

        ticketScreen.items.add(HeaderItem(R.string.shake_sdk_inspect_ticket_title))
        ticketScreen.items.add(SubtitleItem(R.string.shake_sdk_inspect_ticket_subtitle))
        ticketScreen.items.add(ItemsSection(buildMenuItems()))

        screen.value = ticketScreen
    }

    private fun buildMenuItems(): List<MenuItem> =
        mutableListOf<MenuItem>().apply {
            // Activity history
            val activityHistory = shakeReport.activityHistory
            // Merges all seven event lists into one list; a null history or a null list adds
            // nothing. For example, 3 touch events and 2 network requests give a badge of "5".
            val events = ArrayList<ActivityHistoryEvent>().apply {
                addAll(activityHistory?.touchEvents ?: emptyList())
                addAll(activityHistory?.networkRequests ?: emptyList())
                addAll(activityHistory?.systemEvents ?: emptyList())
                addAll(activityHistory?.activityEvents ?: emptyList())
                addAll(activityHistory?.notificationEvents ?: emptyList())
                addAll(activityHistory?.logEvents ?: emptyList())
                addAll(activityHistory?.consoleLogEvents ?: emptyList())
            }
            // Sorting uses TimestampComparator, so the merged list runs newest first.
            if (events.size > 1) {
                events.sortWith(TimestampComparator())
            }
            // With no events the activity entry is left out, and the menu starts with metadata.
            if (events.size > 0) {
                val activityHistoryItem = MenuItem(
                    iconResId = R.drawable.shake_sdk_ic_activity_history,
                    titleResId = R.string.shake_sdk_inspect_ticket_activity_button,
                    badgeText = events.size.toString(),
                    onClick = ::onActivityHistoryPressed
                )
                add(activityHistoryItem)
            }

            // Metadata
            val metadataItem = MenuItem(
                iconResId = R.drawable.shake_sdk_ic_metadata,
                titleResId = R.string.shake_sdk_inspect_ticket_metadata_button,
                onClick = ::onMetadataPressed
            )
            // Metadata is added unconditionally, so the menu always has at least this entry.
            add(metadataItem)

            // Crash details
            if (shakeReport.isCrashReport) {
                // Only crash reports get this entry, and it is always last.
                val crashDetailsItem = MenuItem(
                    iconResId = R.drawable.shake_sdk_ic_crash_detected,
                    titleResId = R.string.shake_sdk_inspect_ticket_crash_button,
                    onClick = ::onCrashPressed
                )
                add(crashDetailsItem)
            }
        }

    fun getActivityHistoryVisible(): ObservableValue<Boolean> {
        return activityHistoryVisible
    }

    private suspend fun buildMetadataItems(): ArrayList<DetailItem> {
        val gson = GsonBuilder().setPrettyPrinting().create()

        val user = userProvider?.execute()
        val attachmentSource = AttachmentProvider.ReportAttachmentSource(shakeReport)
        // Becomes an empty string when no provider is given or the provider returns null.
        val automaticData = attachmentProvider?.getAttachment(attachmentSource) ?: ""

        var ticketMetadataValue = gson.toJson(shakeReport.metadata)
        // Gson turns a null value into the text "null", which the checks below replace in some
        // cases.
        var userMetadataValue = gson.toJson(user?.metadata)

        // A missing provider, a null user or null/empty user metadata all show "/".
        if (user?.metadata.isNullOrEmpty()) {
            userMetadataValue = "/"
        }
        // Only non-null empty metadata becomes "/"; null report metadata keeps Gson's "null".
        if (shakeReport.metadata?.isEmpty() == true) {
            ticketMetadataValue = "/"
        }

        return arrayListOf(
            DetailItem(R.string.shake_sdk_ticket_metadata_title, ticketMetadataValue),
            DetailItem(R.string.shake_sdk_user_metadata_title, userMetadataValue),
            DetailItem(R.string.shake_sdk_automatically_collected_data_title, automaticData)
        )
    }

    private fun buildCrashItems(): ArrayList<DetailItem> {
        // A report without a stack trace shows an empty detail instead of failing.
        val content = shakeReport.stackTrace ?: ""
        return arrayListOf(
            DetailItem(R.string.shake_sdk_activity_history_detail_crash, content)
        )
    }

    private fun onActivityHistoryPressed() {
        activityHistoryVisible.value = true
    }

    private fun onCrashPressed() {
        crashDetails.value = buildCrashItems()
    }

    private fun onMetadataPressed() {
        // Each press starts a new coroutine and publishes a fresh list once it completes, so
        // repeated presses can set the value more than once.
        viewModelScope.launch {
            metadataItems.value = buildMetadataItems()
        }
    }

    fun getCrashDetails(): ObservableValue<ArrayList<DetailItem>> {
        return crashDetails
    }

    fun getMetadataItems(): ObservableValue<ArrayList<DetailItem>> {
        return metadataItems
    }

    fun getScreen(): MutableLiveData<TicketScreen> {
        return screen
    }

    fun getUploading(): ObservableValue<Boolean> {
        return uploading
    }

    private fun observeUploadState() {
        viewModelScope.launch {
            // With no repository nothing is collected, and uploading keeps its initial value.
            ticketRepository?.execute()
                ?.collect(UploadStateCollector(this@InspectTicketViewModel))
        }
    }

    internal class TimestampComparator : Comparator<ActivityHistoryEvent> {
        /**
         * The arguments are swapped, which gives descending order: an event at timestamp 200 sorts
         * before one at 100.
         */
        override fun compare(o1: ActivityHistoryEvent, o2: ActivityHistoryEvent) =
            compareValues(o2.timestamp, o1.timestamp)
    }

    internal class UploadStateCollector(private val viewModel: InspectTicketViewModel) :
        FlowCollector<Boolean> {
        /**
         * Each emitted upload flag is written straight into the view model's uploading value.
         */
        override suspend fun emit(value: Boolean) {
            viewModel.getUploading().value = value
        }
    }

}
