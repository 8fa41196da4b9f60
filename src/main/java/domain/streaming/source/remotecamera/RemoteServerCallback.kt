package domain.streaming.source.remotecamera

import n9.CameraConfig
import n9.RemoteServer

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
}
