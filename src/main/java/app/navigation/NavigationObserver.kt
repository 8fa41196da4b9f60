/*
 * Handles LiveData changes by type code. Type 0 casts kind to BootstrapActivity, opens the emitted
 * NavigationTarget and finishes the activity. Any other type casts kind to RemoteServerPresenter
 * and refreshes it. A kind that does not match its type fails the cast.
 */
package app.navigation

import androidx.lifecycle.Observer
import app.screen.NavigationTarget
import app.screen.master.remote.RemoteServerPresenter

class NavigationObserver(val kind: Any, val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                val target = kind as BootstrapActivity
                val targetScreen = value as NavigationTarget
                ScreenRouter.open(target, targetScreen)
                target.finish()
            }
            else -> {
                val server = kind as RemoteServerPresenter
                val isRegistered = value as Boolean?
                server.refresh()
            }
        }
    }
}
