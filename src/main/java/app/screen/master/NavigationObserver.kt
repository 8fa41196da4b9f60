/*
 * Routes a NavigationTarget according to type. Mode 0 hands it to the MasterActivity's navigator.
 * Other modes open it through ScreenRouter using a WelcomeDialogFragment's context, then dismiss
 * that dialog.
 */
package app.screen.master

import androidx.lifecycle.Observer
import app.screen.NavigationTarget
import app.screen.welcome.WelcomeDialogFragment
import app.navigation.ScreenRouter

class NavigationObserver(private val owner: Any, private val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                (owner as MasterActivity).runtimeInteractors.navigator.navigate(value as NavigationTarget)
            }

            else -> {
                owner as WelcomeDialogFragment
                val target = value as NavigationTarget
                ScreenRouter.open(owner.requireContext(), target)

                owner.dismiss()
            }
        }
    }
}
