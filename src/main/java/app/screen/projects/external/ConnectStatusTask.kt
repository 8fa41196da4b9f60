package app.screen.projects.external

import app.screen.NavigationTarget
import app.ui.base.BasePresenter

internal class ConnectStatusTask(private val target: BasePresenter, private val kind: Int) : Runnable {
    override fun run() {
        // Kind 0 expects a ConnectAsExternalPresenter, every other kind an
        // ExternalCameraPreviewPresenter; the wrong target throws ClassCastException.
        when (kind) {
            0 -> {
                val presenter = target as ConnectAsExternalPresenter
                presenter.title.value = "Invalid PIN Code!"
                // Clears the status so the old progress text no longer shows under the PIN error.
                presenter.status.value = ""
            }
            else -> {
                val presenter = target as ExternalCameraPreviewPresenter
                presenter.interactor.logger.log("Server disconnected")
                presenter.transmitting = false
                presenter.live = false
                presenter.recording = false
                // Controls are reset before the connection stops and the screen leaves for
                // Projects, so nothing still shows as live or recording.
                presenter.updateControls()
                presenter.connection.stop()
                presenter.interactor.host.navigate(NavigationTarget.Projects)
            }
        }
    }
}
