/*
 * Saves by sending the view model a copy of the item whose nested text value is replaced by the
 * current textState string. All other fields are kept, and nothing happens without a view model.
 */
package app.screen.master.layers

import androidx.compose.runtime.MutableState
import domain.model.LayerItemInfo

class TextItemEditorSaveAction(
    private val layerListViewModel: LayerListViewModel?,
    private val item: LayerItemInfo.LayerItemText,
    private val textState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        layerListViewModel?.updateLayerText(
            item.copy(
                text = item.text.copy(text = textState.value)
            )
        )
    }
}
