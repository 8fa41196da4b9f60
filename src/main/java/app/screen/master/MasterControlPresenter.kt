/*
 * Holds the state that master-screen actions share: the interactor used for logging and
 * navigation, an active flag and the selected project, whose name is copied into the subtitle.
 */
package app.screen.master

import app.interactor.AppInteractor
import app.reactive.MutableValue
import app.reactive.Observable
import ui.PanelControl
import domain.model.ProjectInfo
import framework.datamodel.event.DataModels
import app.ui.base.BasePresenter

@Suppress("UNCHECKED_CAST")
class MasterControlPresenter(
    val interactor: AppInteractor,
    val subtitle: MutableValue<String>?,
    val toolbarControl: PanelControl?,
    liveState: Observable<Boolean>
) : BasePresenter() {
    var active = false
    /**
     * Setting null shows an empty subtitle; when subtitle is null, the project is still stored but
     * no text is updated.
     */
    var project: ProjectInfo? = null
        set(value) {
            field = value
            subtitle?.value = value?.name ?: ""
        }

    /**
     * liveState must really be a DataModels.Value, or this cast throws ClassCastException while
     * the presenter is being built.
     */
    init {
        // The toolbar control is disabled while the live state is true
        addSubscription(
            (liveState as DataModels.Value<Boolean>)
                .observe { v -> toolbarControl?.setEnabled(!v) }
        )
    }
}
