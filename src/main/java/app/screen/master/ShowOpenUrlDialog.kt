/*
 * Implements a Runnable whose run shows a themed AlertDialog with the given title and message.
 * Open gets an OpenUrlClickListener that passes url to ScreenRouter.openUrl, and Cancel gets
 * NoOpDialogClickListener.INSTANCE.
 */
package app.screen.master

import androidx.appcompat.app.AlertDialog
import app.screen.master.NoOpDialogClickListener as CloseButtonListener
import com.recngo.release.R

class ShowOpenUrlDialog(
    private val activity: MasterActivity,
    private val title: String?,
    private val message: String?,
    private val url: String
) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity, R.style.Dialog)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton("Cancel", CloseButtonListener.INSTANCE)
        builder.setPositiveButton("Open", OpenUrlClickListener(activity, url))
        builder.show()
    }
}
