/*
 * Runnable that, for kind 0, toggles the login_facebook and logout_facebook drawer items by login
 * state; any other kind does nothing.
 */
package app.screen

import com.google.android.material.navigation.NavigationView
import com.recngo.release.R

class DispatchRunnable(private val first: Any?, private val second: Any, private val kind: Int) : Runnable{
    override fun run() {
        when (kind) {
            0 -> {
                // For kind 0, first must be a NavigationView and second the activity, or these
                // casts throw.
                val navigationView = first as NavigationView
                val activity = second as NavDrawerActivity
                navigationView.menu.findItem(R.id.login_facebook).setVisible(!activity.services.isLoggedIn())
                navigationView.menu.findItem(R.id.logout_facebook).setVisible(activity.services.isLoggedIn())
            }
        }


    }
}
