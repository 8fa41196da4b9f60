/*
 * Runnable that shows connection progress on the connect presenter: kind 0 sets the
 * waiting-for-login status, and any other kind sets the connecting-to-server status.
 */
package app.screen.projects.external

import app.interactor.host
import com.recngo.release.R

internal class ConnectProgressTask(private val presenter: ConnectAsExternalPresenter, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                presenter.status.value = "Waiting for Studio App to login..."
            }
            else -> {
                // Only nonzero kinds also reset the title, read from a string resource through the
                // interactor's host.
                presenter.title.value = presenter.interactor.host.getString(R.string.external_camera_connect_title)
                presenter.status.value = "Connecting to Vidora Server..."
            }
        }
    }
}
