/*
 * Shows a login dialog whose Compose content sends credentials to the activity-shared
 * AccountViewModel, while LoginResultObserver reacts to that model's uiState. Forgot-password and
 * sign-up first dismiss the dialog, then route to their screens. Analytics timing for the "login"
 * screen starts in onCreateDialog and ends in onDismiss.
 */
package app.screen.projects.login

import tracking.AnalyticsTracker
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import app.screen.NavigationTarget
import app.screen.master.LoginResultObserver
import app.navigation.ScreenRouter
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import unnamed.AccountViewModel

class LoginDialogFragment: DialogFragment() {
  /**
   * sharedViewModel returns the host activity's AccountViewModel, so login state set here is
   * visible to the activity and its other screens.
   */
  private val accountViewModel: AccountViewModel by sharedViewModel()
  private val analytics: AnalyticsTracker by inject()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    analytics.startScreen("login")
    // Observation is bound to this fragment's lifecycle, so results stop being delivered once the
    // dialog fragment is destroyed.
    accountViewModel.uiState.observe(this, LoginResultObserver(this, 1))
    val dialog = Dialog(requireContext())
    val composeView = ComposeView(requireContext()).apply {
      setContent {
        LoginDialog(
          onLoginClicked = {
            user, pass -> accountViewModel.login(user, pass)
          },
          onForgotClicked = {
            dismiss()
            ScreenRouter.open(requireActivity(), NavigationTarget.PasswordReset)
          },
          onSignUpClicked = {
            dismiss()
            ScreenRouter.open(requireActivity(), NavigationTarget.Register)
          },
          viewModel = accountViewModel)
      }
    }
    dialog.setContentView(composeView)
    return dialog
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Closes the "login" timing opened in onCreateDialog, including when forgot-password or
    // sign-up dismiss the dialog.
    analytics.endScreen("login")
  }

  companion object {
    private const val DEFAULT_VALUE = 0
  }
}
