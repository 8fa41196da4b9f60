/*
 * On an editor action while the owner is enabled, gives the current text to each of the owner's
 * listeners and then hides the soft keyboard.
 */
package framework.viewmodel.adapter.text

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

class ImeActionListener(private val owner: ImeActionAdapter) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (owner.enabled) {
            // Iterates a copy so a listener may unregister itself during the call.
            owner.listeners.toList().forEach { it(owner.editText.text.toString()) }
            // Hide the keyboard
            val imm = owner.editText.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(owner.editText.windowToken, 0)
        }
        // Marks the action as handled even when disabled.
        return true
    }
}
