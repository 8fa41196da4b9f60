/*
 * Binds one text item to an edit callback, so a menu entry can trigger the edit with no arguments.
 */
package app.screen.master.layers

import domain.model.LayerItemInfo

class QuickTextEditorMenuItemAction(
    private val onEdit: (LayerItemInfo.LayerItemText) -> Unit,
    private val item: LayerItemInfo.LayerItemText
) : () -> Unit {
    override fun invoke() {
        onEdit(item)
    }
}
