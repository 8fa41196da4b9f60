/*
 * Dismisses the editor by sending null to updateLayerText; it is skipped when the view model is
 * null.
 */
package app.screen.master.layers

class TextItemEditorDismissAction(
    private val layerListViewModel: LayerListViewModel?
) : () -> Unit {
    override fun invoke() {
        layerListViewModel?.updateLayerText(null)
    }
}
