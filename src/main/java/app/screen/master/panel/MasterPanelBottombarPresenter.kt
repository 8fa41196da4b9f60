/*
 * Keeps the bottom bar's toolbar, finish and edit buttons in step with two flags: whether the
 * layer list is visible and whether editing is on. Changes to either flag trigger one recompute.
 * The buttons write the edit flag, and its subscription then runs the recompute.
 */
package app.screen.master.panel

import android.os.Handler
import android.os.Looper

import app.reactive.ObservableValue

import ui.PanelControl
import ui.VisibleControl

import app.ui.base.BasePresenter

class MasterPanelBottombarPresenter(private val finishButton: PanelControl?, private val editButton: PanelControl?,
                                    private val toolbarView: VisibleControl?,
                                    private val layerListVisible: ObservableValue<Boolean>,
                                    private val editState: ObservableValue<Boolean>) : BasePresenter() {

    private val handler = Handler(Looper.getMainLooper())

    init {
        updateButtons()

        addSubscription(layerListVisible.observe {
            // A layer-list change recomputes 600 ms later on the main thread, while edit-state
            // changes recompute at once.
            handler.postDelayed(this::updateButtons, 600)
        })
        addSubscription(editState.observe { updateButtons() })

        if (finishButton != null)
            addSubscription(finishButton.onClick { editState.value = false })

        if (editButton != null)
            addSubscription(editButton.onClick { editState.value = true })
    }

    private fun updateButtons() {
        // Example: with the list shown and editing on, only finish is visible. With the list
        // hidden, only the toolbar is visible.
        toolbarView?.setVisible(!layerListVisible.value)
        finishButton?.setVisible(layerListVisible.value && editState.value)
        editButton?.setVisible(layerListVisible.value && !editState.value)
    }
}
