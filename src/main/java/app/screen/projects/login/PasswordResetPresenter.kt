/*
 * Checks the email typed into the reset form and, if it passes, asks the API for a reset, showing
 * the outcome in a dialog. Submit and the keyboard action share one path, and cancel returns to
 * the login screen.
 */
package app.screen.projects.login

import android.util.Patterns
import app.interactor.AppInteractor
import app.interactor.monitoring
import app.interactor.resetPassword
import app.interactor.ui
import app.screen.NavigationTarget
import app.reactive.ButtonHost
import app.reactive.EventTrigger
import app.reactive.Launcher
import app.reactive.MutableValue
import com.recngo.release.R
import framework.logger.LogDispatcher
import app.ui.base.BasePresenter
import ui.ValueHolder

class PasswordResetPresenter(
    private val interactor: AppInteractor,
    private val email: ValueHolder<String?>,
    submitButton: ButtonHost,
    emailIme: ButtonHost,
    cancelButton: ButtonHost,
    private val successDialog: EventTrigger<Boolean>,
    private val errorDialog: Launcher<String, Boolean>,
    private val submitting: MutableValue<Boolean>,
    private val onSuccess: () -> Unit
) : BasePresenter() {

    init {
        submitButton.observe { submitClicked() }.add()
        emailIme.observe { submitClicked() }.add()
        cancelButton.observe {
            submitting.value = false
            interactor.ui().navigate(NavigationTarget.Login)
        }.add()
        successDialog.onResult { onSuccess() }.add()
    }

    private fun submitClicked() {
        submitting.value = false
        val email = email.value
        when {
            email.isNullOrBlank() -> {
                errorDialog(interactor.ui().string(R.string.register_error_email_missing))
                reportError(interactor.ui().string(R.string.register_error_email_missing))
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                errorDialog(interactor.ui().string(R.string.register_error_email_invalid))
                reportError(interactor.ui().string(R.string.register_error_email_invalid))
            }
            else -> interactor.api().resetPassword(email).apply {
                onResponse { successDialog() }
                // The failure text is both reported to monitoring and shown in the dialog;
                // execute() is called only after both handlers are set.
                onFailure {
                    interactor.monitoring().errors.report(it.toString())
                    errorDialog(it.toString())
                }
            }.execute()
        }
    }

    /**
     * Logs a USER form-error event whose data holds the same message that the error dialog shows.
     */
    fun reportError(message: String) {
        val data = mapOf("message" to message)
        LogDispatcher.instance.dispatch(
            "USER",
            "forgot_password_form_error",
            data,
            false
        )
    }
}
