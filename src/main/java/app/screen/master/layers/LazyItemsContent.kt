package app.screen.master.layers

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.DividerKt
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import api.LayerApi
import app.screen.master.MasterViewModel
import com.recngo.release.R
import domain.model.LayerInfo
import domain.model.ProjectInfo
import kotlinx.coroutines.a0_2
import org.burnoutcrew.reorderable.ReorderableItemKt
import org.burnoutcrew.reorderable.e
import util.ComposableLambdas

/**
 * Item content that renders a single layer row in the lazy list.
 *
 * For each index this:
 * 1. Casts the list element to its [LayerInfo] value.
 * 2. Wraps [ContentReorderableItem] in a reorderable item keyed by the layer id.
 * 3. Appends a divider line below the item as a visual separator.
 *
 * @param masterViewModel    The [MasterViewModel] instance.
 * @param layerListViewModel The [LayerListViewModel] for layer-list-specific actions.
 * @param isEditing          Mirrors the current editing-mode flag.
 * @param project            Parent project metadata.
 * @param onDeleteLayer      Handler invoked when a layer is deleted.
 * @param layerApi           Provides the [LayerApi] for a layer.
 * @param onLayerTextUpdated Handler invoked when a layer's text is updated.
 */
class LazyItemsContent(
    private val items: List<Any?>,
    private val state: e,
    private val masterViewModel: MasterViewModel,
    private val layerListViewModel: LayerListViewModel,
    private val isEditing: Boolean,
    private val project: ProjectInfo,
    private val onDeleteLayer: (LayerInfo) -> Unit,
    private val layerApi: (LayerInfo) -> LayerApi?,
    private val onLayerTextUpdated: (LayerInfo) -> Unit,
    private val dirty: Int
) : (LazyItemScope, Int, Composer, Int) -> Any {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ): Any {
        // Missing changed bits for itemScope (0xe) and index (0x70) are probed on the composer: 4
        // or 32 mean changed, 2 or 16 mean unchanged.
        var dirtyFlags: Int = if (changed and 0xe == 0) {
            (if (composer.changed(itemScope)) 4 else 2) or changed
        } else {
            changed
        }
        if (changed and 0x70 == 0) {
            dirtyFlags = dirtyFlags or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when both itemScope and index are known unchanged.
        if (dirtyFlags and 0x2db == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Throws ClassCastException if the element is not a LayerInfo and
            // IndexOutOfBoundsException for an index outside items.
            val layerInfo: LayerInfo = items[index] as LayerInfo
            val reorderState: e = state
            // The layer id is the reorder key, so duplicate ids would confuse drag tracking.
            val id: String = layerInfo.id
            // The fixed key keeps this lambda's composition slot stable across recompositions.
            val content = ComposableLambdas.composableLambda(
                composer,
                -2038526577,
                ContentReorderableItem(
                    masterViewModel,
                    layerListViewModel,
                    isEditing,
                    project,
                    layerInfo,
                    onDeleteLayer,
                    layerApi,
                    onLayerTextUpdated,
                    dirty
                )
            )
            ReorderableItemKt.ReorderableItem(
                itemScope,
                reorderState,
                id,
                null,
                null,
                false,
                content as (BoxScope, Boolean, Composer, Int) -> Any,
                composer,
                (dirtyFlags and 0xe and 0xe) or 0x180000 or 0,
                28
            )
            // The 8 passed to the modifier helper insets the divider under each row.
            DividerKt.Divider(
                com.revenuecat.purchases.subscriberattributes.caching.a_2.D(Modifier, 8, 0.0f, 2),
                a0_2.z(R.color.source_control_separator, composer),
                0.0f,
                0.0f,
                composer,
                6,
                12
            )
        }
        return Unit
    }
}
