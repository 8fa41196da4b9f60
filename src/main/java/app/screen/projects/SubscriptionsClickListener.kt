/*
 * Dialog button listener that ignores which button was pressed and sends the activity to the
 * Subscriptions screen.
 */
package app.screen.projects

import android.content.DialogInterface
import app.screen.NavigationTarget

class SubscriptionsClickListener(
    private val activity: ProjectsActivity
) : DialogInterface.OnClickListener {

    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        activity.navigateTo(NavigationTarget.Subscriptions)
    }

}
