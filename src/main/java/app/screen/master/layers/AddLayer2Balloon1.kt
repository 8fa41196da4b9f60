/*
 * Navigates to the layer editor through the master view model; a null model means nothing happens.
 */
package app.screen.master.layers

import app.screen.NavigationTarget
import app.screen.master.MasterViewModel

internal class AddLayerBalloon1(val masterViewModel: MasterViewModel?) : () -> Unit {
    override fun invoke() {
        masterViewModel?.apply {
            navigate(NavigationTarget.Master.LayerEditor())
        }
    }
}
