/*
 * Builds ShakeFormViewModel through a ViewModelProvider factory, handing it the report, form and
 * collaborators held by this factory, since the view model's constructor needs arguments.
 */
package com.syvinor.shake.internal

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvinor.shake.form.ShakeForm
import com.syvinor.shake.internal.domain.models.ShakeReport

/**
 * The three nullable collaborators are passed through unchanged, so any handling of null is left
 * to ShakeFormViewModel.
 */
internal class ShakeFormViewModelFactory(
    private val application: Application,
    private val shakeReport: ShakeReport,
    private val shakeForm: ShakeForm,
    private val reportInteractor: ReportBuilder?,
    private val attachmentInteractor: AttachmentInteractor?,
    private val ticketRepository: TicketRepository?
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself, and
        // the unchecked cast to T holds because the created object is always a subtype of
        // modelClass.
        return if (modelClass.isAssignableFrom(ShakeFormViewModel::class.java)) {
            ShakeFormViewModel(
                application,
                shakeReport,
                shakeForm,
                reportInteractor,
                attachmentInteractor,
                ticketRepository
            ) as T
        } else {
            // Any unrelated class fails immediately rather than returning a mismatched instance.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
