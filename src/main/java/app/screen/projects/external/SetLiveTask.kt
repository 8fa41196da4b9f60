/*
 * Runnable that applies a server set-live message: it stores the flag on the preview presenter,
 * refreshes its controls and logs the new value.
 */
package app.screen.projects.external

internal class SetLiveTask(private val presenter: ExternalCameraPreviewPresenter, private val live: Boolean) : Runnable {
    override fun run() {
        presenter.live = live
        presenter.updateControls()
        presenter.interactor.logger.log("Server sent set live: $live")
    }
}
