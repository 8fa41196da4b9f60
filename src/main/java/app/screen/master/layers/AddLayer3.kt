/*
 * Forwards its captured view models, aspect and default to AddLayer together with the d_2 it
 * receives, and discards p2.
 */
package app.screen.master.layers

import androidx.compose.runtime.d_2
import app.screen.master.MasterViewModel

internal class AddLayer3(
    val masterViewModel: MasterViewModel?,
    val layerListViewModel: LayerListViewModel?,
    val aspect: Float,
    val changed: Int,
    val default: Int,
) : (d_2, Int) -> Unit {
    override fun invoke(p1: d_2, p2: Int) {
        // changed or 1 sets the lowest bit: 6 becomes 7, while 7 stays 7.
        AddLayer(
            masterViewModel,
            layerListViewModel,
            aspect,
            p1,
            changed or 1,
            default
        )
    }
}
