/*
 * Handles the PIN dialog's connect click: mode 0 takes the typed PIN, dismisses the dialog and
 * navigates to an external connection with that PIN.
 */
package app.screen.projects.projects.manager

import android.view.View
import android.widget.EditText

import app.screen.NavigationTarget

class DialogClickListener(private val primary: Any?, private val secondary: Any, private val mode: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Mode 0 needs exactly these argument types, and the casts throw if they don't
                // match.
                val editText = primary as EditText
                val dialogFragment = secondary as PinDialogFragment
                val pin = editText.text.toString()
                dialogFragment.dismiss()
                dialogFragment.interactor.navigator.navigate(NavigationTarget.ConnectAsExternalPIN(pin))
            }

        }
    }
}
