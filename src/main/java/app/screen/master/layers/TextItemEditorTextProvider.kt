/*
 * Each call returns a new, independent mutable state that starts with the item's current text, so
 * edits never change the item itself.
 */
package app.screen.master.layers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import domain.model.LayerItemInfo

class TextItemEditorTextProvider(
    private val item: LayerItemInfo.LayerItemText
) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf(item.text.text)
    }
}
