/*
 * Wraps a presenter so that its update() call can be passed around as a Runnable.
 */
package app.screen.master.sourcesettings

class CameraSettingsRefreshTask(private val presenter: CameraSettingsPresenter) : Runnable {
    override fun run() {
        presenter.update()
    }
}
