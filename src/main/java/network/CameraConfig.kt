package network

/**
 * Camera controls of one external camera, as its source in the studio changes them. The default
 * members are the other names the source uses.
 */
interface CameraConfig {
    fun setDevice(deviceId: String)

    fun setAudioMuted(muted: Boolean)

    fun setExposure(exposure: Float)

    fun setTorchEnabled(enabled: Boolean)

    fun setWhiteBalance(whiteBalance: String)

    fun setZoom(zoom: Float)

    fun setAutoFocus(enabled: Boolean)

    /**
     * selectCamera and setTorch only forward, so an implementation overrides setDevice and
     * setTorchEnabled.
     */
    fun selectCamera(deviceId: String) = setDevice(deviceId)

    fun setTorch(enabled: Boolean) = setTorchEnabled(enabled)
}
