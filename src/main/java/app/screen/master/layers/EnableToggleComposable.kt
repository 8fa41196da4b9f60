/*
 * Holds the arguments for one EnableToggle call so that the call can run again later with the same
 * values.
 */
package app.screen.master.layers

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import domain.model.LayerInfo
import callbacks.BinaryAction

// Recomposes EnableToggle with the captured arguments.
private class EnableToggleContent(
    val modifier: Modifier,
    val layerListViewModel: LayerListViewModel?,
    val item: LayerInfo,
    val changed: Int,
) : BinaryAction<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The incoming changed value is ignored, and the stored flags go through with bit 0 set,
        // so a stored 6 is passed as 7.
        EnableToggle(
            modifier,
            layerListViewModel,
            item,
            composer = composer,
            changed = this.changed or 1,
        )
    }
}
