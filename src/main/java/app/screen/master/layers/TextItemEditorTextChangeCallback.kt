/*
 * Writes each new string from the text field into the shared state, and the field shows that value
 * on the next recomposition.
 */
package app.screen.master.layers

import androidx.compose.runtime.MutableState

class TextItemEditorTextChangeCallback(
    private val textState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(s: String) {
        val text = s
        textState.value = text
    }
}
