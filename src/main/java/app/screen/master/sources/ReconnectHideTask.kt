/*
 * Runnable that hides the reconnecting marker and, only after that, reattaches the item's source
 * to the preview.
 */
package app.screen.master.sources

import ui.VisibleControl

class ReconnectHideTask(
    private val reconnectingMarker: VisibleControl,
    private val presenter: SourceItemPresenter
) : Runnable {
    override fun run() {
        reconnectingMarker.setVisible(false)
        presenter.attachSourceToPreview()
    }
}
