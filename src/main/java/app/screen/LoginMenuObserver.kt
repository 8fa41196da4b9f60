/*
 * Keeps the navigation drawer in step with the account state. Each emitted UiState shows either
 * the login item or the logout and change-password items, and adds or removes the e-mail header.
 * It then asks the activity to refresh the rest of the menu.
 */
package app.screen

import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.navigation.NavigationView
import com.recngo.release.R
import unnamed.AccountViewModel

class LoginMenuObserver(private val navigationView: NavigationView, private val activity: NavDrawerActivity): Observer<AccountViewModel.UiState?> {
    override fun onChanged(value: AccountViewModel.UiState?) {
        // A null value counts as logged out, so it hides the logout items and removes the header.
        val isLoggedIn = value is AccountViewModel.UiState.LoggedIn
        for (id in listOf(R.id.login)) {
            val item = navigationView.menu.findItem(id)
            // Ids missing from the menu are skipped rather than failing.
            item?.let {
                it.isVisible = !isLoggedIn
            }
        }
        for (id in listOf(R.id.logout, R.id.change_password)) {
            val item = navigationView.menu.findItem(id)
            item?.let {
                it.isVisible = isLoggedIn
            }
        }

        // The drawer header with the account e-mail is only shown while logged in
        val headerView = navigationView.getHeaderView(0)
        if (isLoggedIn) {
            // Skipping when a header already exists keeps repeated LoggedIn emissions from
            // stacking headers, but the e-mail shown is then not refreshed.
            if (headerView == null) {
                val inflatedHeaderView = activity.layoutInflater.inflate(R.layout.menu_header, null, false)
                // The cast holds because isLoggedIn was derived from this same value.
                val uiState = value as AccountViewModel.UiState.LoggedIn
                inflatedHeaderView.findViewById<TextView>(R.id.email)!!.setText(uiState.user)
                navigationView.addHeaderView(inflatedHeaderView)
            }
        } else {
            if (headerView != null) {
                navigationView.removeHeaderView(headerView)
            }
        }

        activity.updateNavigationMenu()
    }
}
