/*
 * Builds the editing controls for one layer as a column inside an animated-visibility block. It
 * always shows EnableToggle and adds LockedOrEditButton only in compact mode.
 */
package app.screen.master.layers

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.screen.master.MasterViewModel
import domain.model.LayerInfo
import callbacks.Callback1
import callbacks.TripleConsumer

private class LayerEditorContent(
    val layerListViewModel: LayerListViewModel,
    val item: LayerInfo,
    val compact: Boolean,
    val masterViewModel: MasterViewModel,
    val onLayerTextUpdated: Callback1<LayerInfo, Unit>,
) : TripleConsumer<AnimatedVisibilityScope, Composer, Int> {
    @Composable
    override fun invoke(
        visibilityScope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        Column {
            // One modifier instance is shared by both children, so in compact mode they split the
            // column height equally, and otherwise the toggle takes all of it.
            val inlineModifier = Modifier.weight(1F, true)

            EnableToggle(
                inlineModifier,
                layerListViewModel,
                item,
            )

            // When compact is false, onLayerTextUpdated and masterViewModel go unused.
            if (compact) {
                LockedOrEditButton(
                    inlineModifier,
                    masterViewModel,
                    layerListViewModel,
                    item,
                    onLayerTextUpdated,
                )
            }
        }
    }
}
