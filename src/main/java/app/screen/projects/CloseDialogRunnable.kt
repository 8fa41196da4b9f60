/*
 * Builds and shows, when run, a dialog with the given title and message and one Close button,
 * which is handled by ProjectsDialogClickListener.POSITIVE.
 */
package app.screen.projects

import androidx.appcompat.app.AlertDialog
import com.recngo.release.R

class CloseDialogRunnable(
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
            setPositiveButton(
                "Close",
                ProjectsDialogClickListener.POSITIVE
            )
        }.show()
    }

}
