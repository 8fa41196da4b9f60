/*
 * Reports a cancelled answer to the owning InputDialog when its negative button is clicked.
 */
package framework.viewmodel.adapter.dialog

import android.content.DialogInterface

class NegativeClickListener(
        private val dialog: InputDialog<*, *>
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.deliverResult(false)
    }
}
