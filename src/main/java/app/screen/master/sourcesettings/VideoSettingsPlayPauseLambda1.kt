/*
 * Copies a Boolean callback value into the presenter's playPauseToggle.
 */
package app.screen.master.sourcesettings

internal class VideoSettingsPlayPauseLambda1(private val presenter: VideoSettingsPresenter) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        presenter.playPauseToggle.value = p1 as Boolean
    }
}
