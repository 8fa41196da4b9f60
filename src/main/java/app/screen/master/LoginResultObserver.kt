/*
 * Handles two kinds of updates chosen by type. Mode 0 stores a ProjectInfo through the owner's
 * property reference. Other modes treat owner as LoginDialogFragment and read an
 * AccountViewModel.UiState.
 */
package app.screen.master

import android.widget.Toast
import androidx.lifecycle.Observer
import app.screen.projects.login.LoginDialogFragment
import com.recngo.release.R
import domain.model.ProjectInfo
import kotlin.reflect.KMutableProperty0
import unnamed.AccountViewModel

class LoginResultObserver(private val owner: Any, private val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                (owner as KMutableProperty0<ProjectInfo>).set(value as ProjectInfo)
            }

            else -> {
                owner as LoginDialogFragment
                // Only LoggedIn acts: it shows a toast with login_success formatted with
                // state.user, then dismisses the dialog. Every other state is ignored, so the
                // dialog stays open.
                when (val state = value as AccountViewModel.UiState) {
                    is AccountViewModel.UiState.LoggedIn -> {
                        Toast.makeText(
                            owner.requireContext(),
                            owner.resources.getString(
                                R.string.login_success,
                                state.user
                            ),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        owner.dismiss()
                    }

                    else -> {}
                }
            }
        }
    }
}
