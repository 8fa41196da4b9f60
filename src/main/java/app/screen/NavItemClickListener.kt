/*
 * Handles taps in the drawer menu. Each known item first reports the selection to the activity's
 * session, then navigates, opens a web page or changes login state. The drawer is closed before
 * the result is returned. Owner and arg are typed Any and are cast on each call, so they must be
 * the activity and its DrawerLayout, or the casts throw.
 */
package app.screen

import android.view.MenuItem
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.map
import com.google.android.material.navigation.NavigationView
import com.recngo.release.R
import app.navigation.ScreenRouter
import unnamed.AccountViewModel

class NavItemClickListener(private val owner: Any, private val arg: Any) : NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val activity = owner as NavDrawerActivity
        val drawer = arg as DrawerLayout
        // Known items return true to mark the tap handled, while unknown ids defer to the
        // activity's isMenuItemEnabled for the return value.
        val result = when (item.itemId) {
            R.id.switch_project -> {
                activity.session.onSwitchProjectSelected()
                // The project store is reset with two empty callbacks before the project list is
                // shown.
                activity.appViewModel.repository.projectStore.reset({}, {})
                activity.appViewModel.navigation.navigate(NavigationTarget.Projects)
                true
            }
            R.id.logout -> {
                activity.session.onLogoutSelected()
                activity.accountViewModel.logout()
                // The menu refresh is tied to uiState mapping to LoggedOut rather than run right
                // after logout(), and this observer lives as long as the activity's lifecycle.
                activity.accountViewModel.uiState.map { it is AccountViewModel.UiState.LoggedOut }
                    .observe(activity) { loggedOut -> if (loggedOut) activity.updateNavigationMenu() }
                true
            }
            R.id.login -> {
                activity.session.onLoginSelected()
                activity.appViewModel.navigation.navigate(NavigationTarget.Login)
                true
            }
            R.id.login_facebook -> {
                activity.session.onFacebookLoginSelected()
                // Both callbacks passed to logIn refresh the menu, so it is redrawn whichever one
                // the services call.
                activity.services.logIn(activity, { activity.updateNavigationMenu() }, { activity.updateNavigationMenu() })
                true
            }
            R.id.change_password -> {
                activity.session.onChangePasswordSelected()
                activity.appViewModel.navigation.navigate(NavigationTarget.ChangePassword)
                true
            }
            R.id.logout_facebook -> {
                activity.session.onFacebookLogoutSelected()
                // Unlike the login above, this logout is followed straight away by the menu
                // refresh, with no callback.
                activity.services.logOut()
                activity.session.onFacebookLoggedOut()
                activity.updateNavigationMenu()
                true
            }
            R.id.whatsnew -> {
                activity.session.onWhatsNewSelected()
                activity.appViewModel.navigation.navigate(NavigationTarget.News)
                true
            }
            R.id.about -> {
                activity.session.onAboutSelected()
                activity.appViewModel.navigation.navigate(NavigationTarget.About)
                true
            }
            R.id.subscriptions -> {
                activity.session.onSubscriptionsSelected()
                activity.appViewModel.navigation.navigate(NavigationTarget.Subscriptions)
                true
            }
            R.id.video_tutorials -> {
                activity.session.onVideoTutorialsSelected()
                activity.appViewModel.navigation.navigate(NavigationTarget.Tutorials)
                true
            }
            R.id.eula -> {
                activity.session.onEulaSelected()
                // These items open web pages through ScreenRouter and do not touch the app's
                // navigation.
                ScreenRouter.openUrl(activity, "https://vendor.example/app/eula/")
                true
            }
            R.id.faq -> {
                activity.session.onFaqSelected()
                ScreenRouter.openUrl(activity, "https://vendor.example/landing/videographer/#faq")
                true
            }
            R.id.privacy -> {
                activity.session.onPrivacySelected()
                ScreenRouter.openUrl(activity, "https://vendor.example/app/privacy-policy/")
                true
            }
            R.id.contact -> {
                activity.session.onContactSelected()
                ScreenRouter.openUrl(activity, "https://vendor.example/app/contact/")
                true
            }
            else -> {
                activity.isMenuItemEnabled(item.itemId)
            }
        }
        // Closing happens for every item, including unknown ones, before the result reaches the
        // NavigationView.
        drawer.closeDrawers()
        return result
    }
}
