/*
 * Runnable that moves the activity's navigation to the force-update screen.
 */
package app.screen

class ForceUpdateRunnable(private val activity: NavDrawerActivity) : Runnable{
    override fun run() {
        activity.appViewModel.navigation.navigate(NavigationTarget.ForceUpdate)
    }
}
