package app.screen.master.layers

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import api.LayerApi
import app.screen.master.MasterViewModel
import domain.model.LayerInfo
import domain.model.ProjectInfo

/**
 * Content of a reorderable layer row: renders [Layer] for [item], passing whether the row
 * is currently being dragged.
 *
 * @param masterViewModel    The [MasterViewModel] instance.
 * @param layerListViewModel The [LayerListViewModel] for layer-specific actions.
 * @param isEditing          Mirrors the current editing-mode flag.
 * @param project            Parent project metadata.
 * @param item               The [LayerInfo] model for this layer.
 * @param onDeleteLayer      Handler invoked when a layer is deleted.
 * @param layerApi           Provides the [LayerApi] for a layer.
 * @param onLayerTextUpdated Handler invoked when a layer's text is updated.
 */
internal class ContentReorderableItem(
    private val masterViewModel: MasterViewModel,
    private val layerListViewModel: LayerListViewModel,
    private val isEditing: Boolean,
    private val project: ProjectInfo,
    private val item: LayerInfo,
    private val onDeleteLayer: (LayerInfo) -> Unit,
    private val layerApi: (LayerInfo) -> LayerApi?,
    private val onLayerTextUpdated: (LayerInfo) -> Unit,
    private val dirty: Int
) : (BoxScope, Boolean, Composer, Int) -> Any {
    /**
     * Row body handed to the reorderable item; isDragging changes between calls while dragging.
     */
    override fun invoke(boxScope: BoxScope, isDragging: Boolean, composer: Composer, changed: Int): Any {
        var changedFlags: Int = changed
        // When the caller gives no information on isDragging, its changed bits are filled from the
        // composer: 32 means changed, 16 means unchanged.
        if (changedFlags and 0x70 == 0) {
            changedFlags = changedFlags or (if (composer.changed(isDragging)) 32 else 16)
        }
        // Skips only when isDragging is known unchanged and the composer allows skipping.
        if (changedFlags and 0x2d1 == 144 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Shifting dirty by 6 moves the captured argument bits into the slots the Layer
            // parameters occupy in its flag word.
            val shiftedDirty: Int = dirty shl 6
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
                composer,
                0x48048 or (dirty shr 3 and 0x380) or (changedFlags shl 6 and 0x1c00) or
                    (0x380000 and shiftedDirty) or (0x1c00000 and shiftedDirty) or (0xe000000 and shiftedDirty)
            )
        }
        return Unit
    }
}
