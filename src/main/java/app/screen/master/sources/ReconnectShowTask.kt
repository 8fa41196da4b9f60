/*
 * Runnable whose only effect is showing the reconnecting marker.
 */
package app.screen.master.sources

import ui.VisibleControl

class ReconnectShowTask(
    private val reconnectingMarker: VisibleControl
) : Runnable {
    override fun run() {
        reconnectingMarker.setVisible(true)
    }
}
