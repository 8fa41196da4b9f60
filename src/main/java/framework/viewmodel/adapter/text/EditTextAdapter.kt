/*
 * Two-way binds an EditText's content to a String value, storing empty text as null. User edits
 * arrive through TextChangeWatcher and programmatic writes through setValue. Both paths go through
 * updateText, which stores currentText and has UpdateDispatcher notify every observer through a
 * main-looper Handler. observe replays the current value at once and returns a function that
 * unregisters the callback.
 */
package framework.viewmodel.adapter.text

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import ui.ValueControl

class EditTextAdapter(
    private val editText: EditText
) : TextViewAdapter(editText, 8, 12), ValueControl<String> {
    /**
     * Always null, so user edits are dispatched at once rather than delayed.
     */
    private val debounceMillis: Int? = null
    private val updateListeners: MutableList<(String?) -> Unit> = mutableListOf()
    /**
     * Starts from the widget's existing text, with "" kept as null.
     */
    private var currentText: String? = editText.text?.toString()?.takeIf { it.isNotEmpty() }
    private val dispatcher = UpdateDispatcher(updateListeners)

    init {
        editText.addTextChangedListener(TextChangeWatcher())
    }

    override fun observe(update: (String?) -> Unit): () -> Unit {
        updateListeners += update
        update(currentText)
        return { updateListeners.remove(update) }
    }

    override fun setValue(value: String?) {
        // Only update when the text differs, else we may enter an update loop
        if (value != currentText) {
            // Storing the value before setText means the watcher call that setText triggers
            // already sees it as current and does not dispatch a second time.
            updateText(value)
            editText.setText(value)
        }
    }

    private fun updateText(value: String?, delay: Int? = null) {
        currentText = value
        dispatcher.dispatch(value, delay)
    }

    override fun getValue(): String? = currentText

    inner class TextChangeWatcher : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Don't update for both null and empty strings
            val newText = s.toString().takeIf { it.isNotEmpty() }
            // For example, setValue("") over null stores "", and the watcher then sees null
            // against "" and skips because both are empty.
            if (newText != currentText && !(newText.isNullOrEmpty() && currentText.isNullOrEmpty())) {
                updateText(newText, debounceMillis)
            }
        }

        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    }

    private class UpdateDispatcher(private val listeners: List<(String?) -> Unit>) {
        private val handler = Handler(Looper.getMainLooper())

        fun dispatch(value: String?, delay: Int?) {
            // Reset any pending notifications
            handler.removeCallbacksAndMessages(null)
            delay?.let { delayMs ->
                handler.postDelayed({ dispatch(value) }, delayMs.toLong())
            } ?: dispatch(value)
        }

        private fun dispatch(value: String?) {
            // Copy the listeners so that deregistering a listener in a callback doesn't cause a ConcurrentModificationException
            listeners.toList().forEach { it(value) }
        }
    }

    override fun getStringValue(): String? = currentText
}
