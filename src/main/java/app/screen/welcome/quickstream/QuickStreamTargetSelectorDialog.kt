/*
 * Shows a Compose target selector in a dialog that sets where the active project streams. Choosing
 * to disable streaming switches the project to local recording. Choosing Facebook goes straight to
 * facebookLoginSuccess when already logged in, or first runs a login that calls it on success.
 * Both paths update the project through the shared MasterViewModel and, when a project is active,
 * emit on timelyEnd.
 */
package app.screen.welcome.quickstream

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import app.screen.master.MasterViewModel
import app.screen.master.emit
import app.screen.master.timelyEnd
import domain.model.StreamingTarget
import domain.services.FacebookService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class QuickStreamTargetSelectorDialog: DialogFragment() {
    companion object {
        const val DEFAULT_INT = 0
    }

    /**
     * The view model is shared at activity scope, so project updates made here reach other screens
     * using the same instance.
     */
    private val viewModel: Lazy<MasterViewModel> = sharedViewModel()
    private val loginService: FacebookService by inject()

    /**
     * Called directly when already logged in, and as the login success callback. It dismisses
     * first, then checks login again through the view model's connector rather than loginService.
     */
    private fun facebookLoginSuccess() {
        dismiss()
        viewModel.value.also { viewModel ->
            if (viewModel.facebookConnectorApi.isLoggedIn()) {
                // With no active project nothing is updated and timelyEnd is not emitted.
                viewModel.activeProjectObservable.value?.also { projectInfo ->
                    val userId = viewModel.facebookConnectorApi.getUserId()
                    // The target becomes a wall post titled with the project name, visible only to
                    // the user, with the user id as its token; localRecord is cleared.
                    viewModel.updateProject(
                        projectInfo.copy(target = StreamingTarget.Facebook(postTarget = StreamingTarget.Facebook.PostTarget.Wall,
                            postTitle = projectInfo.name,
                            postContent = "",
                            postPrivacy = StreamingTarget.Facebook.PostPrivacy.Self,
                            targetToken = userId,
                            null),
                            localRecord = null)
                    )
                    viewModel.timelyEnd.emit(Unit)
                }
            } else {
                Log.e(MasterViewModel::class.java.simpleName, "Recording to facebook is not possible without facebook login.")
            }
        }
    }

    // Login failures are ignored.
    private fun facebookLoginFailed(message: String) = Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setView(
                ComposeView(requireContext()).apply {
                    setContent {
                        QuickStreamTargetSelector(
                            onDisableStream = {
                                viewModel.value.apply {
                                    activeProjectObservable.value?.also {
                                        // Switches to local recording, giving Disabled an empty
                                        // string.
                                        updateProject(it.copy(target = StreamingTarget.Disabled(""),
                                            localRecord = StreamingTarget.LocalRecord))
                                        timelyEnd.emit(Unit)
                                    }
                                }
                                dismiss()
                            },
                            onStartFacebookStream = {
                                if(loginService.isLoggedIn()) {
                                    facebookLoginSuccess()
                                } else {
                                    // On failure the dialog stays open, because
                                    // facebookLoginFailed does nothing.
                                    loginService.login(requireActivity(), ::facebookLoginSuccess, ::facebookLoginFailed)
                                }

                            }
                        )
                    }
                }
            )
            .create()
}
