/*
 * Runs on request as a Runnable: for kind 0 it treats the payload as stream parameters, logs the
 * requested orientation, width and height, and routes to the external camera screen with them; any
 * other kind shows the presenter's error instead.
 */
package app.screen.projects.external

import app.interactor.router
import app.screen.NavigationTarget
import domain.source.ExternalStreamParameters

class ConnectAsExternalRunnable(
    private val presenter: ConnectAsExternalPresenter,
    private val payload: Any,
    private val kind: Int,
) : Runnable {
    override fun run() = when (kind) {
        0 -> {
            val streamParameters = payload as ExternalStreamParameters
            presenter.interactor.logger.info("Requested orientation: ${streamParameters.videoOrientation.name}, width: ${streamParameters.videoWidth}, height: ${streamParameters.videoHeight}")
            presenter.interactor.router.navigate(NavigationTarget.ExternalCamera(streamParameters = streamParameters))
        }
        else -> ConnectAsExternalPresenter.showError(presenter)
    }
}
