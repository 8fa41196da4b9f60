package app.screen.projects.login

import android.util.Patterns
import android.view.View
import androidx.annotation.StringRes
import app.interactor.AppInteractor
import app.interactor.accounts
import app.interactor.ui
import app.screen.NavDrawerActivity
import app.screen.NavigationTarget
import app.reactive.ButtonHost
import app.reactive.EventTrigger
import app.reactive.Launcher
import app.reactive.MutableValue
import com.recngo.release.R
import domain.model.ApiError
import framework.logger.LogDispatcher
import framework.viewmodel.adapter.control.ButtonAdapter
import java.util.regex.Pattern
import app.ui.base.BasePresenter
import unnamed.AccountViewModel

// New user registration presenter
class CreateAccountPresenter(
    private val interactor: AppInteractor,
    private val email: MutableValue<String>,
    private val password: MutableValue<String>,
    private val confirmPassword: MutableValue<String>,
    private val eulaAccepted: MutableValue<Boolean>,
    private val privacyAccepted: MutableValue<Boolean>,
    private val marketingOptIn: MutableValue<Boolean>,
    eulaButton: ButtonHost,
    privacyButton: ButtonHost,
    submitHost: ButtonHost,
    cancelButton: ButtonHost,
    private val submitButton: View,
    private val progressView: View,
    private val errorDialog: Launcher<String, Boolean>,
    private val loginErrorDialog: Launcher<ApiError, Boolean>,
    private val successDialog: EventTrigger<Boolean>,
    private val inProgress: MutableValue<Boolean>
) : BasePresenter() {
  init {
    // Open the End User Licence Agreement
    addSubscription((eulaButton as ButtonAdapter).observe {
      interactor.logger().log("View EULA clicked.")
      interactor.navigator().openUrl("https://app-vendor.example/app/eula/")
    })

    // Open the Privacy Policy
    addSubscription((privacyButton as ButtonAdapter).observe {
      interactor.logger().log("View privacy clicked.")
      interactor.navigator().openUrl("https://app-vendor.example/app/privacy-policy/")
    })

    // Pressing the submit button leads to validation, and if passed, sending the data to the api
    addSubscription((submitHost as ButtonAdapter).observe {
      inProgress.value = false

      // Every failed check appends a line here, so all problems are shown together in one dialog
      // instead of stopping at the first.
      val errors = StringBuilder()

      // Check the email
      val email = this.email.value?.trim()?.toString()
      if (email.isNullOrBlank()) {
        appendError(errors, R.string.register_error_email_missing)
        interactor.ui().snackbar.show("A valid Email Address is required!")
      } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        appendError(errors, R.string.register_error_email_invalid)
        interactor.ui().snackbar.show("A valid Email Address is required!")
      }

      // Check password
      val password = this.password.value
      if (password.isNullOrBlank()) {
        appendError(errors, R.string.register_error_password1_missing)
        logFormError("Valid Passwords are required!")
      } else {
        // A password shorter than six characters reports only the length error; the character
        // class checks run only from six up.
        if (password.length < 6) {
          appendError(errors, R.string.register_error_password1_short)
          logFormError("Valid Passwords are required!")
        } else {
          // Password is minimum length, check the password strength
          if (!matchesPattern(password, "[a-z]+")) {
            appendError(errors, R.string.register_error_password1_no_lowercase)
            logFormError("Valid Passwords are required!")
          }
          if (!matchesPattern(password, "[A-Z]+")) {
            appendError(errors, R.string.register_error_password1_no_uppercase)
            logFormError("Valid Passwords are required!")
          }
          if (!matchesPattern(password, "[0-9]+")) {
            appendError(errors, R.string.register_error_password1_no_number)
            logFormError("Valid Passwords are required!")
          }
        }

        // Check password confirmation
        if (confirmPassword.value.isNullOrBlank()) {
          appendError(errors, R.string.register_error_password2_missing)
          logFormError("Valid Passwords are required!")
        } else if (password != confirmPassword.value) {
          appendError(errors, R.string.register_error_password2_different)
          logFormError("The provided passwords do not match!")
        }
      }

      // Check that the user accepted the privacy policy and EULA
      if (!eulaAccepted.value) {
        appendError(errors, R.string.register_error_eula_unchecked)
        logFormError("Please accept the End User License Agreement to continue!")
      }
      if (!privacyAccepted.value) {
        appendError(errors, R.string.register_error_privacy_unchecked)
        logFormError("Please accept the Privacy Policy to continue!")
      }

      if (errors.isEmpty()) {
        // Send the new registration data to the api
        check(email != null) // Checked in the validation
        check(password != null) // Checked in the validation
        // The submit button stays disabled until registration or login fails.
        submitButton.isEnabled = false
        progressView.visibility = View.VISIBLE
        val optIn = marketingOptIn.value
        // Login runs only after registration succeeds, using the same credentials, so the new
        // account is signed in straight away.
        interactor.accounts().register(email, password, optIn).onSuccess {
          interactor.accounts().login(email, password)
            .onSuccess {
              // Logged in: the drawer shows it through the account state, as after Login
              (interactor.context() as? NavDrawerActivity)?.getAccountViewModel()?.uiState?.postValue(AccountViewModel.UiState.LoggedIn(email))
              // Logged in: show the success dialog and open the projects
              successDialog.trigger()
              interactor.navigator().navigate(NavigationTarget.Projects)
            }
            .onError {
              submitButton.isEnabled = true
              progressView.visibility = View.GONE
              loginErrorDialog.show(it)
            }
            .execute(null)
        }.onError { message ->
          submitButton.isEnabled = true
          progressView.visibility = View.GONE
          interactor.ui().snackbar.show(message.toString())
          // A RegisterError supplies its own message; any other ApiError type is shown as text.
          val registerMessage = (message as? ApiError.RegisterError)?.message ?: message.toString()
          errorDialog.show(registerMessage)
        }.execute()
      } else {
        // Something is wrong with the registration, display all the problems:
        errorDialog.show(errors.toString())
      }
    })

    // Cancelling goes back to the login screen
    addSubscription((cancelButton as ButtonAdapter).observe {
      inProgress.value = false
      interactor.logger().log("Registration canceled.")

      interactor.navigator().navigate(NavigationTarget.Login)
    })

    // The progress view starts hidden and is shown only once a valid form is submitted.
    progressView.visibility = View.GONE
  }

  private fun logFormError(message: String) {
    // Each validation failure is sent as a separate USER event, so one submit can dispatch
    // several.
    LogDispatcher.instance.dispatch("USER", "registration_form_error", mapOf("message" to message), false)
  }

  private fun appendError(errors: StringBuilder, @StringRes stringId: Int) {
    // Each entry is a bullet padded with non-breaking spaces and ends in a newline, e.g. " •
    // <message>\n".
    errors.append("\u00a0\u2022\u00a0").append(interactor.navigator().getString(stringId)).append('\n')
  }

  private fun matchesPattern(input: String, pattern: String): Boolean {
    // The pattern is compiled on every call; with three checks per submit that is three
    // compilations.
    val p = Pattern.compile(pattern)
    val m = p.matcher(input)
    return m.find()
  }
}
