package domain.streaming

import domain.source.ExternalCameraEventHandler
import domain.source.ExternalStreamParameters
import domain.streaming.VideoBitrateQuality

// The remote client reads the camera's event handler and stream parameters through getter names;
// these are those getters.

fun ExternalCameraEventHandler.getDisconnected() = disconnected
/**
 * Each getter only reads the property of the same name. A renamed property on
 * ExternalCameraEventHandler must be renamed here too.
 */
fun ExternalCameraEventHandler.getTransmitStart() = transmitStart
fun ExternalCameraEventHandler.getTransmitStop() = transmitStop
fun ExternalCameraEventHandler.getRecordStart() = recordStart
fun ExternalCameraEventHandler.getRecordStop() = recordStop
fun ExternalCameraEventHandler.getSetLive() = setLive
fun ExternalCameraEventHandler.getSetAutoFocusOn() = setAutoFocusOn
fun ExternalCameraEventHandler.getSetTorchOn() = setTorchOn
fun ExternalCameraEventHandler.getSetWhiteBalance() = setWhiteBalance
fun ExternalCameraEventHandler.getSetZoomFactor() = setZoomFactor
fun ExternalCameraEventHandler.getSetCameraDevice() = setCameraDevice
fun ExternalCameraEventHandler.getNetworkStateChanged() = networkStateChanged

/** Reports (bitrate, quality, limited) to a network-state handler. */
fun ((Int, VideoBitrateQuality, Boolean) -> Unit).update(bitrate: Int, quality: VideoBitrateQuality, limited: Boolean) =
    invoke(bitrate, quality, limited)

/**
 * Same pattern for ExternalStreamParameters. Only protocolVersion is read through a getter.
 */
fun ExternalStreamParameters.getProtocolVersion() = protocolVersion
