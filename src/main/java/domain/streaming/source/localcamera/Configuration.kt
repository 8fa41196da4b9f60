package domain.streaming.source.localcamera

import domain.source.CameraSource
import java.io.Serializable

/**
 * Stores the current configuration of the camera source.
 */
data class Configuration(
    val whiteBalance: CameraSource.WhiteBalanceMode = CameraSource.WhiteBalanceMode.Auto,
    val torchOn: Boolean = false,
    val zoom: Float = 1f,
    val autoFocus: Boolean = true
) : Serializable
