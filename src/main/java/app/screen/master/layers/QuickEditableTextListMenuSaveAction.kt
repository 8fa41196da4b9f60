/*
 * Takes the pending layer held in the view model and writes it back into the active project in
 * place of the layer with the same id. It then notifies the optional listener and calls flush on
 * the analytics tracker. It runs as a no-argument action, and it reads mutableLayer and clears it
 * before doing anything else.
 */
package app.screen.master.layers

import domain.model.LayerInfo
import kotlin.Lazy
import tracking.AnalyticsTracker

class QuickEditableTextListMenuSaveAction(
    private val layerListViewModel: LayerListViewModel,
    private val onLayerTextUpdated: ((LayerInfo) -> Unit)?,
    private val layerUnderEdit: LayerInfo?,
    private val analyticsDelegate: Lazy<AnalyticsTracker>
) : () -> Unit {
    override fun invoke() {
        // Take the pending layer and put it back into the active project in place of the old one
        val immediateLayer = layerListViewModel.mutableLayer.value
        // The slot is cleared before the null checks, so the pending layer is dropped even when
        // there is no active project to write it into.
        layerListViewModel.mutableLayer.value = null
        if (immediateLayer != null) {
            val currentProject = layerListViewModel.masterViewModel.activeProjectObservable.value
            if (currentProject != null) {
                // Only a layer whose id matches is swapped, and it keeps its position in the list;
                // if no id matches, updateProject still gets a copy with the same layers.
                layerListViewModel.masterViewModel.updateProject(
                    currentProject.copy(
                        layers = currentProject.layers.map { layer ->
                            if (layer.id == immediateLayer.id) {
                                immediateLayer
                            } else {
                                layer
                            }
                        }
                    )
                )
            }
        }
        if (onLayerTextUpdated != null) {
            // The callback gets layerUnderEdit, not the saved pending layer, so layerUnderEdit
            // must be non-null whenever a callback is passed, or !! throws.
            onLayerTextUpdated.invoke(layerUnderEdit!!)
        }
        analyticsOf(analyticsDelegate).flush()
    }
}
