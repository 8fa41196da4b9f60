/*
 * Holds the arguments for one OrientationError call so that the call can be run again later.
 */
package app.screen.master.layers

import androidx.compose.runtime.Composer
import callbacks.BinaryAction

// Recomposes OrientationError with the captured arguments.
private class OrientationErrorComposable(
    val layerListViewModel: LayerListViewModel,
    val changed: Int,
) : BinaryAction<Composer, Int, Unit> {
    /**
     * The stored flags are passed with bit 0 set, and the incoming changed value is dropped.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = OrientationError(
        layerListViewModel,
        composer = composer,
        changed = this.changed or 1,
    )
}
