/*
 * Selects a tapped item, then hands the same touch to the editor.
 */
package app.screen.layers

import android.view.MotionEvent
import domain.model.LayerItemInfo

private class EditorFrameLayoutEventCallback(
    private val event: MotionEvent,
    private val editor: EditorFrame,
) : (LayerItemInfo) -> Unit {
    override fun invoke(item: LayerItemInfo) {
        // handleTouch reads positions that enableEditMode fills from the selection.
        editor.selectedItem.value = item
        editor.handleTouch(event)
    }
}
