/*
 * Builds and shows, when run, a dialog with the given title and message. Its Open button passes
 * the stored url to ScreenRouter.openUrl through OpenUrlClickListener, and Cancel is handled by
 * NoOpDialogClickListener.INSTANCE.
 */
package app.screen.projects

import androidx.appcompat.app.AlertDialog
import app.screen.master.NoOpDialogClickListener
import com.recngo.release.R

class OpenUrlDialogRunnable(
    private val activity: ProjectsActivity,
    private val title: String?,
    private val message: String?,
    private val url: String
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
                NoOpDialogClickListener.INSTANCE
            )
            // A new listener is made for each dialog, so it holds this runnable's url.
            setPositiveButton(
                "Open",
                OpenUrlClickListener(
                    activity,
                    url
                )
            )
        }.show()
    }

}
