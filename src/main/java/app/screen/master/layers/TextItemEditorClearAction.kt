/*
 * Clears the layer text by passing null to the view model, and does nothing when there is no view
 * model.
 */
package app.screen.master.layers

class TextItemEditorClearAction(
    private val layerListViewModel: LayerListViewModel?
) : () -> Unit {
    override fun invoke() {
        layerListViewModel?.updateLayerText(null)
    }
}
