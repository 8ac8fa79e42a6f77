/*
 * Builds the New-ticket screen. AttachmentInteractor gives a copy of ShakeController's attachment
 * list and removes items from it. ShakeFormViewModel holds the form, the attachments LiveData and
 * the sending flag taken from TicketRepository. Its submit fills the report through ReportBuilder
 * and sets submitted. NewTicketFragment gets the view model from the SDK's ViewModelStore, adds an
 * edit text for each text item, and passes attachment taps and button clicks to its listener.
 */
package com.syvinor.shake.internal

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvinor.shake.R
import com.syvinor.shake.form.ShakeForm
import com.syvinor.shake.internal.domain.models.Attachment
import com.syvinor.shake.internal.domain.models.ShakeReport
import com.syvinor.shake.internal.helpers.ObservableValue
import com.syvinor.shake.internal.view.ShakeEditText
import com.syvinor.shake.ui.base.ThemedFragment
import kotlinx.coroutines.launch

/** The attachments of the report being composed, as ShakeController keeps them. */
class AttachmentInteractor(private val controller: ShakeController) {
    /**
     * The list is a copy, so the LiveData value does not change when the controller's list does.
     * refreshAttachments has to run again after any change.
     */
    fun getAttachments(): List<Attachment> = ArrayList(controller.attachments)

    fun remove(attachment: Attachment) = controller.attachments.remove(attachment)
}

/** The New-ticket form over the report being composed; submit fills the report in and sends it. */
internal class ShakeFormViewModel(
    application: Application,
    private val shakeReport: ShakeReport,
    val shakeForm: ShakeForm,
    private val reportInteractor: ReportBuilder?,
    private val attachmentInteractor: AttachmentInteractor?,
    ticketRepository: TicketRepository?
) : AndroidViewModel(application) {

    val attachments = MutableLiveData<List<Attachment>>()
    val sending = MutableLiveData(false)
    val submitted = ObservableValue<Boolean>()

    init {
        refreshAttachments()
        // Collects the repository's flow into sending for as long as the view model lives. With no
        // repository, sending stays false.
        viewModelScope.launch { ticketRepository?.execute()?.collect { sending.value = it } }
    }

    fun refreshAttachments() {
        attachments.value = attachmentInteractor?.getAttachments().orEmpty()
    }

    fun removeAttachment(attachment: Attachment) {
        attachmentInteractor?.remove(attachment)
        refreshAttachments()
    }

    fun submit() {
        // Fills the report from the latest attachments value and from items that hold whatever was
        // typed into the edit texts. submitted is set even when no ReportBuilder was given.
        reportInteractor?.fillReport(shakeReport, attachments.value, shakeForm.items)
        submitted.value = true
    }
}

internal class NewTicketFragment : ThemedFragment(R.layout.shake_sdk_fragment_new_ticket) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val controller = ServiceLocator.provideShakeController()
        val factory = ShakeFormViewModelFactory(
            requireActivity().application, controller.getOrCreateReport(), ShakeForm.default(),
            ServiceLocator.provideReportBuilder(), AttachmentInteractor(controller), TicketRepository(ShakeSession.getState())
        )
        // The store comes from ServiceLocator rather than the fragment, so the view model and its
        // form values outlive this view. The factory is used only when no view model exists yet,
        // so later calls discard the arguments built above.
        val viewModel = ViewModelProvider(ServiceLocator.provideViewModelStore(), factory)[ShakeFormViewModel::class.java]
        // Picks up any change to the controller's attachments since the view model was created.
        viewModel.refreshAttachments()

        val fields = view.findViewById<LinearLayout>(R.id.shake_sdk_form_items)
        // Only text items get fields, so items of any other type are not shown.
        viewModel.shakeForm.items.filterIsInstance<TextInputFormItem>().forEach { item ->
            fields.addView(ShakeEditText(view.context).apply {
                hint = item.getLabel()
                // The field is refilled from the item, so earlier input comes back when the view
                // is recreated.
                setText(item.getValue())
                doAfterTextChanged { item.setValue(it.toString()) }
            })
        }

        // Only image attachments open the mark screen.
        val adapter = AttachmentsAdapter(viewModel::removeAttachment) { if (it.isImage) getListener()?.showTicketMark(it) }
        view.findViewById<RecyclerView>(R.id.shake_sdk_attachments).let {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }
        viewModel.attachments.observe(viewLifecycleOwner) { adapter.setItems(it) }
        // The submit button stays disabled while a send is in progress.
        viewModel.sending.observe(viewLifecycleOwner) { view.findViewById<View>(R.id.shake_sdk_submit).isEnabled = !it }
        // Any value set on submitted closes Shake.
        viewModel.submitted.observe(viewLifecycleOwner) { getListener()?.closeShake() }

        view.findViewById<View>(R.id.shake_sdk_screen_back).setOnClickListener { notifyBack() }
        view.findViewById<View>(R.id.shake_sdk_inspect).setOnClickListener { getListener()?.showInspect() }
        view.findViewById<View>(R.id.shake_sdk_record_video).setOnClickListener { getListener()?.recordVideo() }
        view.findViewById<View>(R.id.shake_sdk_grab_screenshot).setOnClickListener { getListener()?.grabScreenshot() }
        view.findViewById<View>(R.id.shake_sdk_submit).setOnClickListener { viewModel.submit() }
    }
}

internal class AttachmentsAdapter(
    private val onRemove: (Attachment) -> Unit,
    private val onOpen: (Attachment) -> Unit
) : RecyclerView.Adapter<AttachmentViewHolder>() {

    private var items: List<Attachment> = emptyList()

    fun setItems(items: List<Attachment>) {
        this.items = items
        // Rebinds every row on each change.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Remove and open clicks look up the position at click time and ignore a position that is out
     * of range.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AttachmentViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.shake_sdk_item_attachment, parent, false),
        { position -> items.getOrNull(position)?.let(onRemove) },
        { position -> items.getOrNull(position)?.let(onOpen) }
    )

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) = holder.bind(items[position])
}
