/*
 * Validates a change-password form and, if it passes, sends the change to the server. A submit
 * click reads the three field values and collects every failed rule into one bulleted text. If
 * that text is empty, the API call runs: success hides the loader and fires the success dialog,
 * and failure shows an error through the loader. If the text is not empty, it is logged and shown
 * in the error dialog. The success dialog's positive action and a cancel click both end the screen
 * through onFinished.
 */
package app.screen.projects.login

import androidx.annotation.StringRes

import app.interactor.AppInteractor
import app.interactor.resources
import app.interactor.view

import app.reactive.ButtonHost
import app.reactive.EventTrigger
import app.reactive.Launcher
import app.reactive.MutableValue

import com.recngo.release.R

import domain.model.ApiError

import framework.logger.LogDispatcher
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter

import java.util.regex.Pattern

import app.ui.base.BasePresenter

internal class ChangePasswordPresenter(
    private val interactor: AppInteractor,
    private val oldPassword: MutableValue<String?>,
    private val newPassword: MutableValue<String?>,
    private val repeatPassword: MutableValue<String?>,
    submitButton: ButtonHost,
    cancelButton: ButtonHost,
    private val successDialog: EventTrigger<*>,
    private val errorDialog: Launcher<String, Boolean>,
    private val isLoading: MutableValue<Boolean>,
    private val onFinished: () -> Unit,
) : BasePresenter() {

    /**
     * The casts require the supplied hosts to be the adapter types, otherwise construction throws
     * ClassCastException; each registration result goes through the presenter's unary plus.
     */
    init {
        +(submitButton as ButtonAdapter).observe(::submitClicked)
        +(cancelButton as ButtonAdapter).observe(::cancelClicked)
        +(successDialog as DialogAdapter<*>).onPositive {
            onFinished()
        }
    }

    /**
     * Every rule is checked instead of stopping at the first failure, so one dialog lists all
     * problems; e.g. old "abcdef1" and new "abc" yield invalid_old (no uppercase) and
     * password1_short only.
     */
    private fun submitClicked() {
        isLoading.value = false
        val m = StringBuilder()
        val old = oldPassword.value
        if(old.isNullOrBlank()) {
            m.appendError(R.string.change_password_error_missing_old)
        } else {
            // A present old password needs six or more characters plus at least one lowercase
            // letter, one uppercase letter and one digit, found anywhere in the string.
            if(old.length < 6 || !old.matches("[a-z]+")
                || !old.matches("[A-Z]+")
                || !old.matches("[0-9]+")
            ) {
                m.appendError(R.string.change_password_error_invalid_old)
            }
        }

        val new = newPassword.value
        if(new.isNullOrBlank()) {
            m.appendError(R.string.change_password_error_missing_new)
        } else {
            // Character-class checks run only once the length rule passes, so a short password
            // reports just its length.
            if(new.length < 6) {
                m.appendError(R.string.register_error_password1_short)
            } else {
                if(!new.matches("[a-z]+")) {
                    m.appendError(R.string.register_error_password1_no_lowercase)
                }
                if(!new.matches("[A-Z]+")) {
                    m.appendError(R.string.register_error_password1_no_uppercase)
                }
                if(!new.matches("[0-9]+")) {
                    m.appendError(R.string.register_error_password1_no_number)
                }
            }
            // The repeat field is checked only when a new password was given.
            val rep = repeatPassword.value
            if(rep.isNullOrBlank()) {
                m.appendError(R.string.register_error_password2_missing)
            } else {
                if(new != repeatPassword.value) {
                    m.appendError(R.string.register_error_password2_different)
                }
            }
        }

        if(m.isEmpty()) {
            // No collected errors means both values were non-blank; the checks also smart-cast
            // them to String for the call.
            check(old != null)
            check(new != null)
            val call = interactor.api().changePassword(
                old,
                new,
            )
            // Both handlers are registered before start is called.
            call.onSuccess {
                interactor.view().loader.hide()
                successDialog()
            }
            call.onError {
                // An authentication failure reuses the invalid-old-password text, and any other
                // ApiError falls back to the generic message.
                when(it) {
                    is ApiError.PasswordChangeAuthFailedError -> {
                        interactor.view().loader.showError(
                            interactor.resources().getString(R.string.change_password_error_invalid_old)
                        )
                    }
                    else -> {
                        interactor.view().loader.showError(
                            interactor.resources().getString(R.string.change_password_error_unknown)
                        )
                    }
                }
            }
            call.start(null)
        } else {
            // Logs the same joined error text the dialog shows.
            LogDispatcher.instance.dispatch(
                tag = "USER",
                message = "change_password_form_error",
                tags = mapOf(
                    "message" to m.toString(),
                ),
                highlighted = false,
            )
            errorDialog(m.toString())
        }
    }

    private fun cancelClicked() {
        isLoading.value = false
        onFinished()
    }

    /**
     * Each entry is a bullet between non-breaking spaces, the resolved string and a newline, so
     * the full text ends with a newline.
     */
    private fun StringBuilder.appendError(@StringRes message: Int) {
        append("\u00a0\u2022\u00a0")
        append(interactor.resources().getString(message))
        append('\n')
    }

    // True when the pattern occurs anywhere in this string, not only as a full match.
    private fun String.matches(regex: String): Boolean {
        // The pattern is compiled anew on every call.
        return Pattern.compile(regex).matcher(this).find()
    }
}
