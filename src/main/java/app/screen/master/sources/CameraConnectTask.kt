/*
 * Defers adding one remote camera: running this task hands the stored camera to the presenter.
 */
package app.screen.master.sources

import domain.model.SourceInfo

class CameraConnectTask(
    private val presenter: AddSourcePresenter,
    private val camera: SourceInfo.RemoteCamera
) : Runnable {
    override fun run() {
        presenter.addRemoteCamera(camera)
    }
}
