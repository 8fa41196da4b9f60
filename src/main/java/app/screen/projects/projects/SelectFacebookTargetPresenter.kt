/*
 * Loads the user's Facebook data into three lists and records the tapped target in the shared edit
 * state before navigating to targetAfter. Loading starts in init and runs again whenever a dialog
 * answer asks for a retry. Authentication and network errors open their dialogs, and other errors
 * are logged and leave the screen. Close, a cancel answer and a selection all end with the same
 * navigateBack.
 */
package app.screen.projects.projects

import app.interactor.AppInteractor
import app.screen.NavigationTarget
import app.reactive.ButtonHost
import app.reactive.EnablementTarget
import app.reactive.EventTrigger
import app.reactive.MutableValue
import com.recngo.release.R
import domain.model.ApiError
import app.interactor.facebook
import app.interactor.framework
import app.interactor.loadData
import domain.services.FacebookService as FacebookConnectorApi
import app.ui.base.BasePresenter

class SelectFacebookTargetPresenter(
    private val interactor: AppInteractor,
    private val editState: MutableValue<EditProjectPresenter.ProjectEditState?>,
    private val targetAfter: NavigationTarget,
    private val user: MutableValue<List<FacebookConnectorApi.NamedItem>>,
    private val groups: MutableValue<List<FacebookConnectorApi.GroupEntry>>,
    private val pages: MutableValue<List<FacebookConnectorApi.PageEntry>>,
    userClick: EnablementTarget<FacebookConnectorApi.NamedItem>,
    groupClick: EnablementTarget<FacebookConnectorApi.GroupEntry>,
    pageClick: EnablementTarget<FacebookConnectorApi.PageEntry>,
    closeButton: ButtonHost,
    private val errorDialog: EventTrigger<Boolean>,
    private val networkErrorDialog: EventTrigger<Boolean>
) : BasePresenter() {

    init {
        addSubscription(closeButton.observe { navigateBack() })

        // True retries the load and false leaves the screen; the network dialog below behaves the
        // same way.
        errorDialog.observe {
            if (it) queryFacebookData() else navigateBack()
        }

        networkErrorDialog.observe {
            if (it) queryFacebookData() else navigateBack()
        }

        queryFacebookData()

        addSubscription(userClick.observe(::targetClick))
        addSubscription(groupClick.observe(::targetClick))
        addSubscription(pageClick.observe(::targetClick))
    }

    fun queryFacebookData() {
        interactor.facebook().loadData()
            .onSuccess {
                interactor.logger().debug("Facebook data: $it")
                // The user list holds a single personal-wall entry built from userId with a
                // localized title, while groups and pages come straight from the result.
                user.value = listOf(FacebookConnectorApi.PersonalWall(it.userId, interactor.framework().string(R.string.create_project_facebook_target_wall)))
                groups.value = it.groups
                pages.value = it.pages
            }
            .onError {
                when (it) {
                    is ApiError.Facebook.Authentication -> errorDialog.fire()
                    is ApiError.Facebook.Network -> networkErrorDialog.fire()
                    else -> {
                        // Any other error has no dialog, so it is logged and the screen closes.
                        interactor.logger().error("Facebook error: $it")
                        navigateBack()
                    }
                }
            }
            .run()
    }

    fun navigateBack() {
        interactor.framework().navigate(targetAfter)
    }

    fun targetClick(target: FacebookConnectorApi.NamedItem) {
        // Reuses the current edit state or starts a default one, then assigns it back, so a null
        // state is replaced by the new one.
        editState.value = (editState.value ?: EditProjectPresenter.ProjectEditState()).apply {
            targetType = 1
            facebookTarget = target
        }
        navigateBack()
    }
}
