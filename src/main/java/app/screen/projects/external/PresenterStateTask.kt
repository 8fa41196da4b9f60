/*
 * Runnable that, for kind 0, sets the connect presenter's status to waiting for login; other kinds
 * leave it unchanged.
 */
package app.screen.projects.external

import app.ui.base.BasePresenter

internal class PresenterStateTask(private val target: BasePresenter, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // For kind 0 the target must be a ConnectAsExternalPresenter, or this cast throws.
                val presenter = target as ConnectAsExternalPresenter
                presenter.status.value = "Waiting for Studio App to login..."
            }
        }
    }
}
