/*
 * Groups the callbacks an external camera connection invokes: disconnect, transmit and record
 * start and stop, live state, camera settings passed by value, and network state with a
 * VideoBitrateQuality. The bundle is a Serializable data class.
 */
package domain.source

import domain.streaming.VideoBitrateQuality
import java.io.Serializable

data class ExternalCameraEventHandler(
    val disconnected: () -> Unit,
    val transmitStart: () -> Unit,
    val transmitStop: () -> Unit,
    val recordStart: () -> Unit,
    val recordStop: (Boolean) -> Unit,
    val setLive: (Boolean) -> Unit,
    val setAutoFocusOn: (Boolean) -> Unit,
    val setTorchOn: (Boolean) -> Unit,
    val setWhiteBalance: (String) -> Unit,
    val setZoomFactor: (Float) -> Unit,
    val setCameraDevice: (String) -> Unit,
    val networkStateChanged: (Int, VideoBitrateQuality, Boolean) -> Unit,
) : Serializable
