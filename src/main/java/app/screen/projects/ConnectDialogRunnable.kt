/*
 * Builds and shows, when run, a dialog with the given title and message. Cancel is handled by
 * ProjectsDialogClickListener.NEGATIVE, and Open goes to a SubscriptionsClickListener, which sends
 * the activity to the Subscriptions screen.
 */
package app.screen.projects

import androidx.appcompat.app.AlertDialog
import com.recngo.release.R

class ConnectDialogRunnable(
    private val activity: ProjectsActivity,
    private val title: String?,
    private val message: String?
) : Runnable {

    override fun run() {
        AlertDialog.Builder(
            activity,
            R.style.Dialog
        ).apply {
            setTitle(title)
            setMessage(message)
            setNegativeButton(
                "Cancel",
                ProjectsDialogClickListener.NEGATIVE
            )
            setPositiveButton(
                "Open",
                SubscriptionsClickListener(activity)
            )
        }.show()
    }

}
