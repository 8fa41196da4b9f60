/*
 * Implements CameraConfig by forwarding each setting straight to the RemoteServer, passing the
 * client string fixed at construction as the first argument of every call, so one instance only
 * ever configures that one client.
 */
package domain.streaming.source.remotecamera

import network.CameraConfig
import network.RemoteServer

class RemoteServerCallback(val remoteServer: RemoteServer, val client: String) : CameraConfig {
    override fun setDevice(deviceId: String) {
        remoteServer.setDevice(client, deviceId)
    }

    override fun setAudioMuted(muted: Boolean) {
        remoteServer.setAudioMuted(client, muted)
    }

    override fun setExposure(exposure: Float) {
        remoteServer.setExposure(client, exposure)
    }

    override fun setTorchEnabled(enabled: Boolean) {
        remoteServer.setTorchEnabled(client, enabled)
    }

    override fun setWhiteBalance(whiteBalance: String) {
        remoteServer.setWhiteBalance(client, whiteBalance)
    }

    override fun setZoom(zoom: Float) {
        // The zoom value goes to setZoomFactor and autofocus to setAutofocus; the other setters
        // keep the same names.
        remoteServer.setZoomFactor(client, zoom)
    }

    override fun setAutoFocus(enabled: Boolean) {
        remoteServer.setAutofocus(client, enabled)
    }
}
