/*
 * Holds three no-argument callbacks for an RTMP session's connected, failed-connection and
 * disconnected events.
 */
package domain.streaming.rtmp

data class RTMPSessionEventHandler(
    val connected: () -> Unit,
    val connectionFailed: () -> Unit,
    val disconnected: () -> Unit
)
