/*
 * Runnable that, when run, sends the activity to the Subscriptions screen.
 */
package app.screen.projects

import app.screen.NavigationTarget

class SubscriptionsRunnable(
    private val activity: ProjectsActivity
) : Runnable {

    override fun run() {
        activity.navigateTo(NavigationTarget.Subscriptions)
    }

}
