/*
 * Builds the dialog where the user types a PIN to connect. The connect button starts disabled, and
 * a text watcher turns it on only at the required length. A mode-0 DialogClickListener then reads
 * the PIN, dismisses this fragment and navigates through its interactor, while cancel just
 * dismisses.
 */
package app.screen.projects.projects.manager

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import app.framework.DI
import app.interactor.FragmentInteractor

import com.recngo.release.R

class PinDialogFragment : DialogFragment() {

    /**
     * Created on first access; on the connect path that happens inside DialogClickListener, after
     * dismiss has been called.
     */
    val interactor: FragmentInteractor by lazy { FragmentInteractor(this, DI.framework) }
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.Dialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.pin_connect_dialog, null, false)
        val cancel = view.findViewById<View>(R.id.cancel)
        // Cancel is optional in the layout (safe call), but a missing connect button throws at the
        // !! below.
        cancel?.setOnClickListener { dismiss() }
        val connectButton = view.findViewById<View>(R.id.pin_enter_connect)!!
        val pinEditText = view.findViewById<View>(R.id.pin_enter) as EditText
        connectButton.isEnabled = false

        val listener = DialogClickListener(pinEditText, this, 0)
        connectButton.setOnClickListener(listener)

        pinEditText.addTextChangedListener(PinLengthWatcher(connectButton))

        builder.setView(view)
        return builder.create()
    }

    // Enables the connect button only once a full 8-character PIN has been entered
    private class PinLengthWatcher(val button: View) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The length is re-checked on every change, so deleting one character from a full PIN
            // disables the button again.
            button.isEnabled = s.toString().length == 8
        }
    }

}
