/*
 * Holds the arguments for one Layer call, so it can be run again with them. Each run passes the
 * same view models, flags, project, item and callbacks in declaration order.
 */
package app.screen.master.layers

import androidx.compose.runtime.Composer
import app.screen.master.MasterViewModel
import domain.model.LayerInfo
import domain.model.ProjectInfo
import callbacks.BinaryAction
import callbacks.Callback1

// Recomposes Layer with the captured arguments.
private class LayerContent(
    val masterViewModel: MasterViewModel,
    val layerListViewModel: LayerListViewModel,
    val isEditing: Boolean,
    val isDragging: Boolean,
    val project: ProjectInfo,
    val item: LayerInfo,
    val onDeleteLayer: Callback1<LayerInfo, Unit>,
    val layerApi: Callback1<LayerInfo, layerapi.Layer>,
    val onLayerTextUpdated: Callback1<LayerInfo, Unit>,
    val changed: Int,
) : BinaryAction<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The changed parameter is unused. The stored flags are sent with their lowest bit forced
        // on, so a stored 0 becomes 1 and a stored 3 stays 3.
        Layer(
            masterViewModel,
            layerListViewModel,
            isEditing,
            isDragging,
            project,
            item,
            onDeleteLayer,
            layerApi,
            onLayerTextUpdated,
            composer = composer,
            changed = this.changed or 1,
        )
    }
}
