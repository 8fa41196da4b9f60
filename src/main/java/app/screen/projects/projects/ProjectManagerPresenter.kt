/*
 * Handles the project list screen: opening a project, starting a new one and offering demo
 * projects. Each action checks the account's logged-in state first. Opening is allowed when logged
 * in or for a demo project. A new project needs a login; otherwise the demo-projects dialog
 * appears, and its result may call onAddDemoProjects.
 */
package app.screen.projects.projects

import app.interactor.AppInteractor
import app.interactor.data
import app.interactor.host
import app.interactor.isUserLoggedIn
import app.screen.NavigationTarget
import app.reactive.ButtonHost
import app.reactive.EnablementTarget
import app.reactive.EventTrigger
import com.recngo.release.R
import domain.model.ProjectInfo
import app.ui.base.BasePresenter

class ProjectManagerPresenter(
    val interactor: AppInteractor,
    openProject: EnablementTarget<ProjectInfo>,
    newProjectButton: ButtonHost,
    val loginRequiredDialog: EventTrigger<Boolean>,
    val loginRequiredForProjectOpenDialog: EventTrigger<Boolean>,
    val addDemoProjectsDialog: EventTrigger<Boolean>,
    val onAddDemoProjects: () -> Unit
) : BasePresenter() {

    init {
        openProject.observe { project ->
            interactor.account.isUserLoggedIn(
                onSuccess = { isLoggedIn ->
                    if (!(isLoggedIn || project.isDemoProject)) {
                        with(interactor) {
                            data.projects.setMessage(host.getString(R.string.projects_open_login_required_text))
                        }
                        loginRequiredForProjectOpenDialog.show()
                    } else {
                        with(interactor) {
                            // The project is selected before navigating, so it is already the
                            // current selection when the main screen opens with its orientation
                            // and id.
                            data.projects.select(project)
                            host.navigate(NavigationTarget.Master.Main(project.orientation, project.id))
                        }
                    }
                }
            )
        }.autoDispose()

        newProjectButton.observe {
            interactor.account.isUserLoggedIn(
                onSuccess = { isLoggedIn ->
                    if (isLoggedIn) {
                        interactor.host.navigate(NavigationTarget.EditProject(null, false))
                    } else {
                        addDemoProjectsDialog.show()
                    }
                }
            )
        }.autoDispose()

        addDemoProjectsDialog.observe { isLoggedIn ->
            if (isLoggedIn) {
                // Runs only when the dialog's observed value is true; false does nothing.
                onAddDemoProjects()
            }
        }.autoDispose()
    }
}
