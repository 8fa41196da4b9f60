/*
 * Routes the two start buttons of the instant-project screen. The studio button always navigates
 * straight to project editing. The external button first asks the account whether a user is logged
 * in, then either opens external camera mode or shows the login-required dialog.
 */
package app.screen.projects.projects

import app.interactor.AppInteractor
import app.interactor.host
import app.interactor.isUserLoggedIn
import app.screen.NavigationTarget
import app.reactive.ButtonHost
import app.reactive.EventTrigger
import app.ui.base.BasePresenter

class InstantProjectPresenter(
    val interactor: AppInteractor,
    studioStart: ButtonHost,
    externalStart: ButtonHost,
    val loginRequiredDialog: EventTrigger<Boolean>
) : BasePresenter() {

    init {
        with(interactor) {
            studioStart.observe {
                host.navigate(NavigationTarget.EditProject(null, true))
            }.autoDispose()

            externalStart.observe(::navigateToExternalCameraMode).autoDispose()
        }
    }

    private fun navigateToExternalCameraMode() {
        with(interactor) {
            account.isUserLoggedIn(
                onSuccess = { isLoggedIn ->
                    if (isLoggedIn) {
                        host.navigate(NavigationTarget.ConnectAsExternal)
                    } else {
                        // The dialog is shown instead of navigating, so a logged-out user stays on
                        // this screen.
                        loginRequiredDialog.show()
                    }
                }
            )
        }
    }
}
