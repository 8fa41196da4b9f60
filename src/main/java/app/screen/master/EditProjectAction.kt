/*
 * Handles a request to edit one project: calling it logs the project's id, then asks the
 * interactor's navigator to open that project's edit screen.
 */
package app.screen.master

import app.screen.NavigationTarget
import domain.model.ProjectInfo

internal class EditProjectAction(
    private val presenter: MasterControlPresenter,
    private val project: ProjectInfo
) : () -> Unit {
    override operator fun invoke() {
        val projectId = project.id
        presenter.interactor.logger().log("Editing project: $projectId")
        presenter.interactor.navigator().navigate(
            NavigationTarget.EditProject(projectId, false)
        )
    }
}
