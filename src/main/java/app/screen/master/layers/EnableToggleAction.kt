/*
 * Toggles one layer's enabled flag: it reports the change through the lazily resolved tracker,
 * then, when a view model is present and the change is allowed, replaces the active project with a
 * copy whose matching layers carry the flipped flag.
 */
package app.screen.master.layers

import domain.model.LayerInfo
import callbacks.ActionSource
import tracking.AnalyticsTracker

private class EnableToggleAction(
    val item: LayerInfo,
    val layerListViewModel: LayerListViewModel?,
    val analytics: Lazy<AnalyticsTracker>,
) : ActionSource<Unit> {
    override fun invoke() {
        // Reporting runs before the gate below, so it fires even when the toggle is blocked.
        when (item.isEnabled) {
            true -> analytics.value.hide()
            else -> analytics.value.show()
        }

        layerListViewModel?.also { viewModel ->
            val newValue = !item.isEnabled

            when {
                // checkSubscription runs before the lock test, so it is called even for locked
                // items.
                viewModel.checkSubscription() ||
                    item.isLocked -> Unit
                else -> viewModel.masterViewModel
                    .activeProjectObservable
                    .get()
                    ?.let { project ->
                        viewModel.masterViewModel.updateProject(
                            project.copy(
                                layers = project.layers.map { layer ->
                                    when (layer.id) {
                                        // If item.isEnabled is true, every layer with that id
                                        // becomes false, whatever its current value in the
                                        // project.
                                        item.id -> layer.copy(isEnabled = newValue)
                                        else -> layer
                                    }
                                }
                            )
                        )
                    }
            }
        }
    }
}
