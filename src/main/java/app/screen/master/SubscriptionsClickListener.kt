/*
 * Implements a dialog click listener that, whichever button is pressed, calls navigate on the
 * activity with NavigationTarget.Subscriptions.
 */
package app.screen.master

import android.content.DialogInterface
import app.screen.NavigationTarget

class SubscriptionsClickListener(
    private val activity: MasterActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.navigate(NavigationTarget.Subscriptions)
    }
}
