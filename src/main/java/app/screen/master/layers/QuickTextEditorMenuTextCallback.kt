/*
 * A text-item callback that ignores the item passed to it; one shared object serves all uses.
 */
package app.screen.master.layers

import domain.model.LayerItemInfo

object QuickTextEditorMenuTextCallback : (LayerItemInfo.LayerItemText) -> Unit {
    override fun invoke(item: LayerItemInfo.LayerItemText) {
        // No-op
    }
}
