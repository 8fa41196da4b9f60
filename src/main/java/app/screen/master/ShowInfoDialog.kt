/*
 * Implements a Runnable whose run builds an AlertDialog themed with R.style.Dialog. It sets the
 * nullable title and message and gives the Close button NoOpDialogClickListener.INSTANCE.
 */
package app.screen.master

import androidx.appcompat.app.AlertDialog
import app.screen.master.NoOpDialogClickListener as CloseButtonListener
import com.recngo.release.R

/* Shows a simple dialog with a "Close" button. */
class ShowInfoDialog(
    private val activity: MasterActivity,
    private val title: String?,
    private val message: String?
) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity, R.style.Dialog)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Close", CloseButtonListener.INSTANCE)
        builder.show()
    }
}
