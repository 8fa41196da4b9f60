/*
 * Runnable that, for kind 0, marks the PIN code as invalid by setting the title and clearing the
 * status; other kinds do nothing.
 */
package app.screen.projects.external

import app.screen.NavigationTarget
import app.ui.base.BasePresenter

internal class ConnectStatusTask(private val target: BasePresenter, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The target must be a ConnectAsExternalPresenter for kind 0, or this cast throws.
                val presenter = target as ConnectAsExternalPresenter
                presenter.title.value = "Invalid PIN Code!"
                presenter.status.value = ""
            }
        }
    }
}
