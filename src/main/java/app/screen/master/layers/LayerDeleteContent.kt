/*
 * Renders EditingIndicator for one captured layer inside an animated-visibility block, wiring the
 * captured delete callback to it.
 */
package app.screen.master.layers

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import domain.model.LayerInfo
import callbacks.Callback1
import callbacks.TripleConsumer

private class LayerDeleteContent(
    val onDeleteLayer: Callback1<LayerInfo, Unit>,
    val item: LayerInfo,
) : TripleConsumer<AnimatedVisibilityScope, Composer, Int> {
    @Composable
    override fun invoke(
        visibilityScope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        // The visibility scope, composer and change flags passed in are not used here.
        EditingIndicator(
            onDeleteLayer = onDeleteLayer,
            layer = item,
        )
    }
}
