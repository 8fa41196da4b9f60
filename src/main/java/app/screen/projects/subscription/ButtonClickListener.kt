/*
 * Forwards a dialog button press to the fragment that owns the dialog, so that fragment decides
 * how to dismiss or deliver a result.
 */
package app.screen.projects.subscription

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import framework.viewmodel.adapter.dialog.InputDialog

// kind 0 belongs to SubscriptionRequiredDialog, any other kind to InputDialog.
class ButtonClickListener(
    val owner: DialogFragment,
    val kind: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The cast is checked only at click time: an owner of the wrong class for its kind throws
        // ClassCastException. The which argument is ignored.
        when (kind) {
            0 -> (owner as SubscriptionRequiredDialog).dismissAndNotify(false)
            else -> (owner as InputDialog<*, *>).deliverResult(true)
        }
    }
}
