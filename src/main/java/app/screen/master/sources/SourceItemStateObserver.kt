/*
 * Keeps one source item's markers in step with each switch action from the master view model. When
 * the action has a from-source, the transitioning marker shows only on the item whose id matches
 * the target, and the rest of the update runs in a coroutine scoped to the presenter's lifecycle
 * owner.
 */
package app.screen.master.sources

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.screen.master.MasterViewModel
import app.screen.master.fromSource
import app.screen.master.toSource
import kotlinx.coroutines.launch
import ui.VisibleControl

class SourceItemStateObserver(
    private val transitioningMarker: VisibleControl,
    private val presenter: SourceItemPresenter,
    private val selectionMarker: VisibleControl
) : Observer<MasterViewModel.SourceSwitchAction> {
    override fun onChanged(action: MasterViewModel.SourceSwitchAction) {
        if (action.fromSource != null) {
            transitioningMarker.setVisible(action.toSource.id == presenter.sourceInfo.id)
            // A switch is in progress: finish the marker update once it completes
            presenter.lifecycleOwner.lifecycleScope.launch {
                updateMarkers(action, selectionMarker, presenter, transitioningMarker)
            }
        } else {
            // No switch in progress, so only the selection marker changes, shown just on the
            // matching item.
            selectionMarker.setVisible(action.toSource?.id == presenter.sourceInfo.id)
        }
    }
}
