/*
 * Runnable that makes the same presenter.update() call as the refresh task.
 */
package app.screen.master.sourcesettings

class CameraSettingsResetTask(private val presenter: CameraSettingsPresenter) : Runnable {
    override fun run() {
        presenter.update()
    }
}
