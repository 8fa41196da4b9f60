/*
 * Shows b with an onClick handler that clears mutableCanCopy, skipping the work when Compose
 * reports nothing to redo.
 */
package app.screen.master.layers

import androidx.compose.material.b
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import callbacks.BinaryAction

private class OrientationErrorContent(val layerListViewModel: LayerListViewModel) : BinaryAction<Composer, Int, Unit> {
    @Suppress("MagicNumber")
    @Composable
    override fun invoke(composer: Composer, _changed: Int) = when {
        // With _changed 2, the mask gives 2 and the body is skipped if the composer is skipping.
        // With 3, the mask gives 3, so the body runs.
        _changed and 0b1011 == 0b0010 && composer.skipping -> composer.skipToGroupEnd()
        else -> b(
            onClick = {
                layerListViewModel.mutableCanCopy.set(false)
            },
            content = `ComposableSingletons$LayerListComposableKt`.okButtonLambda,
        )
    }
}
