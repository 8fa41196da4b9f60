/*
 * Turns slider selections into navigation and drives edit mode from two buttons. Both buttons flip
 * one shared boolean. Its observer logs the change and shows only the button for leaving or
 * entering the mode. Detaching resets the flag to false.
 */
package app.screen.master.panel

import app.interactor.AppInteractor
import app.interactor.debug
import app.interactor.navigation
import app.screen.NavigationTarget

import app.reactive.ObservableValue

import ui.PanelControl
import ui.ValueControl

import app.ui.base.BasePresenter

class MasterPanelToolbarPresenter(private val interactor: AppInteractor,
                                  panelSelector: ValueControl<NavigationTarget?>,
                                  editButton: PanelControl?,
                                  finishButton: PanelControl?,
                                  private val editState: ObservableValue<Boolean>?) : BasePresenter() {

    init {
        // The selector stays disabled while the other subscriptions are attached. It is re-enabled
        // just before its own observer is added.
        panelSelector.setEnabled(false)
        if (editState != null)
            addSubscription(editState.observe { edit ->
                interactor.debug.log(if (edit) "Entering edit mode." else "Exiting edit mode.")

                editButton?.setVisible(!edit)
                finishButton?.setVisible(edit)
            })

        if (editButton != null)
            addSubscription(editButton.onClick { toggleEditMode() })
        if (finishButton != null)
            addSubscription(finishButton.onClick { toggleEditMode() })

        panelSelector.setEnabled(true)
        addSubscription(panelSelector.observe {
            if (it != null) interactor.navigation.navigate(it)

            // The edit button is shown only on the Layers panel. Whichever observer runs last
            // decides its visibility.
            editButton?.setVisible(it == NavigationTarget.Master.Layers)
        })
    }

    override fun onDetach() {
        editState?.also { it.value = false }
    }

    private fun toggleEditMode() {
        // Does nothing when no edit flag was supplied.
        editState?.also { it.value = !it.value }
    }
}
