/*
 * Runnable that applies a server record-stop to the preview presenter: it clears the recording
 * flag, refreshes the controls, logs the event and saves only when asked.
 */
package app.screen.projects.external

internal class RecordStopTask(private val presenter: ExternalCameraPreviewPresenter, private val stopRequested: Boolean) : Runnable {
    override fun run() {
        presenter.recording = false
        // The controls are refreshed after the flag is cleared, so they show the stopped state.
        presenter.updateControls()
        presenter.interactor.logger.log("Server sent record stop")
        if (stopRequested) {
            presenter.recorder.saveRecording()
        }
    }
}
