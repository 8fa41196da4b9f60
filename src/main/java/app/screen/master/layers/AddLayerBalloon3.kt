/*
 * Calls mutableCanPaste.l(false); it throws if the view model is null.
 */
package app.screen.master.layers

internal class AddLayerBalloon3(val layerListViewModel: LayerListViewModel?) : () -> Unit {
    override fun invoke() {
        layerListViewModel!!.apply {
            mutableCanPaste.l(false)
        }
    }
}
