/*
 * Fills one project row's view values from a ProjectInfo once, at construction, and wires its two
 * buttons. The orientation picks a drawable, the name is copied and the last-aired time goes into
 * a resource string. The edit button passes the project to showEditMenu, and the other button
 * waits on the account's logged-in check.
 */
package app.screen.projects.projects

import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import app.interactor.isUserLoggedIn
import app.interactor.resources
import app.reactive.ButtonHost
import app.reactive.EventTrigger
import app.reactive.MutableValue
import com.recngo.release.R
import domain.model.ProjectInfo
import domain.model.ProjectInfo.Orientation
import java.text.DateFormat
import java.util.Date
import app.ui.base.BasePresenter

class ProjectItemPresenter(
    interactor: AppInteractor,
    project: ProjectInfo,
    orientationIcon: MutableValue<Int>,
    nameText: MutableValue<String>,
    lastAiredText: MutableValue<String>,
    openButton: ButtonHost,
    editButton: ButtonHost,
    showEditMenu: (ProjectInfo) -> Unit,
    val loginRequiredForProjectDeleteDialog: EventTrigger<Boolean>,
    val deleteProject: (ProjectInfo) -> Unit
) : BasePresenter() {

    companion object {
        /**
         * One formatter is shared by all rows, using the short date style of the default locale.
         */
        val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
    }

    init {
        orientationIcon.value = when (project.orientation) {
            Orientation.Portrait -> R.drawable.ic_video_portrait;
            Orientation.Landscape -> R.drawable.ic_video_landscape;
        }

        nameText.value = project.name

        // lastAired is read as epoch milliseconds through Date, and a null value prints "-"
        // instead of a date. The cast throws ClassCastException unless the interactor is a
        // BaseInteractor.
        lastAiredText.value = (interactor as BaseInteractor).resources.getString(
            R.string.projects_last_air,
            project.lastAired?.let { dateFormat.format(Date(it)) } ?: "-"
        )

        openButton.observe {
            interactor.account.isUserLoggedIn(
                onSuccess = { isLoggedIn ->
                    if (isLoggedIn) {
                        deleteProject(project)
                    } else {
                        loginRequiredForProjectDeleteDialog.show()
                    }
                }
            )
        }.autoDispose()

        editButton.observe { showEditMenu(project) }.autoDispose()
    }
}
