/*
 * Forwards IME editor actions from an EditText to registered callbacks with the field's text;
 * ImeActionListener reads listeners, editText and enabled from here.
 */
package framework.viewmodel.adapter.text

import android.widget.EditText
import app.reactive.EnablementTarget
import framework.viewmodel.adapter.view.ActiveViewAdapter
import ui.PanelControl

class ImeActionAdapter(
    val editText: EditText
) : ActiveViewAdapter(editText, 8), PanelControl, EnablementTarget<String> {

    val listeners = mutableListOf<(String) -> Unit>()

    init {
        editText.setOnEditorActionListener(ImeActionListener(this))
    }

    override fun observe(update: () -> Unit): () -> Unit {
        // The returned function removes this wrapper, not the original callback.
        val observer: (String) -> Unit = { update() }
        listeners += observer
        return { listeners -= observer }
    }

    /**
     * Registers the callback, then returns its remover.
     */
    override fun observe(update: (String?) -> Unit): () -> Unit = { listeners -= update }.also { listeners += update }
}
