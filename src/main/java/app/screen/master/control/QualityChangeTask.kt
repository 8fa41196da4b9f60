/*
 * Runnable that forwards a captured bitrate, quality and adaptive flag to the presenter's view as
 * a stream-status change.
 */
package app.screen.master.control

import domain.streaming.VideoBitrateQuality

class QualityChangeTask(private val presenter: RecordControlPresenter, private val bitrate: Int, private val quality: VideoBitrateQuality, private val adaptive: Boolean) : Runnable {
    override fun run() {
        presenter.view.onStreamStatusChanged(bitrate, quality, adaptive)
    }

}
