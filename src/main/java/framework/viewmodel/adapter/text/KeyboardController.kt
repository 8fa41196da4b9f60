/*
 * Shows or hides the soft keyboard for one view, exposed as a write-only Boolean value whose
 * setValue calls setKeyboardVisible.
 */
package framework.viewmodel.adapter.text

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.reactive.MutableValue

class KeyboardController(private val view: View) : MutableValue<Boolean> {
    /**
     * Fetched once at construction from the view's context.
     */
    private val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // Showing the keyboard is posted to the view's queue; hiding happens at once.
    fun setKeyboardVisible(value: Boolean) {
        if (value)
            view.post(this::showKeyBoard)
        else
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showKeyBoard() {
        inputMethodManager.showSoftInput(view, 0)
    }

    /**
     * Visibility is not tracked, so reading always throws.
     */
    override fun getValue(): Boolean = throw UnsupportedOperationException()
    override fun setValue(value: Boolean) = setKeyboardVisible(value)
}
