/*
 * Implements a Runnable whose run shows a themed AlertDialog with the given title and message.
 * Open gets a SubscriptionsClickListener that navigates MasterActivity to Subscriptions, and
 * Cancel gets NoOpDialogClickListener.INSTANCE.
 */
package app.screen.master

import androidx.appcompat.app.AlertDialog
import app.screen.master.NoOpDialogClickListener as CloseButtonListener
import com.recngo.release.R

class ShowSubscriptionsDialog(
    private val activity: MasterActivity,
    private val title: String?,
    private val message: String?
) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity, R.style.Dialog)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton("Cancel", CloseButtonListener.INSTANCE)
        builder.setPositiveButton("Open", SubscriptionsClickListener(activity))
        builder.show()
    }
}
