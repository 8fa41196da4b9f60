/*
 * Runnable that passes a video quality change, made of a profile, a bitrate quality and an enabled
 * flag, to the preview presenter's streamer when run.
 */
package app.screen.projects.external

import domain.streaming.VideoBitrateQuality

internal class StreamQualityTask(private val presenter: ExternalCameraPreviewPresenter, private val profile: Int, private val quality: VideoBitrateQuality, private val enabled: Boolean) : Runnable {
    override fun run() {
        presenter.streamer.setVideoQuality(profile, quality, enabled)
    }
}
