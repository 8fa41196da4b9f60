/*
 * When a dialog item is chosen, passes the picker's selected font to selectFont with true, or null
 * when the picker has no font adapter.
 */
package app.screen.layers

import android.content.DialogInterface

class FontSelectListener(val picker: FontPicker<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val value = picker.fontAdapter?.selected as String?
        picker.selectFont(value, true)
    }
}
