package app.screen.projects

import androidx.fragment.app.Fragment
import app.screen.NavigationTarget
import app.screen.projects.login.ChangePasswordFragment
import app.screen.projects.login.CreateAccountFragment
import app.screen.projects.login.PasswordResetFragment
import app.screen.showDrawerTarget

/**
 * The targets of the projects screen that are not project screens: the account forms (create
 * account, password reset, change password) in the overlay; the login (which closes an account
 * form first) and the drawer's dialogs over the screen.
 */
fun ProjectsActivity.showAccountTarget(target: NavigationTarget): Boolean {
    // Login has no form. The overlay is then given null, which leaves only the login to be shown
    // as a drawer target.
    val form: Fragment? = when (target) {
        NavigationTarget.Register -> CreateAccountFragment()
        NavigationTarget.PasswordReset -> PasswordResetFragment()
        NavigationTarget.ChangePassword -> ChangePasswordFragment()
        NavigationTarget.Login -> null
        else -> return showDrawerTarget(target)
    }
    // While the activity is finishing, no transaction is committed, but currentTarget is still
    // recorded below.
    if (!isFinishing) {
        val transaction = supportFragmentManager.beginTransaction()
        // The last argument is whether a target was recorded before this one; it is read before
        // currentTarget is overwritten.
        showOverlay(transaction, form, currentTarget != null)
        transaction.commit()
    }
    currentTarget = target
    // Login goes on to showDrawerTarget after the overlay change; a shown form counts as handled.
    return if (form == null) showDrawerTarget(target) else true
}
