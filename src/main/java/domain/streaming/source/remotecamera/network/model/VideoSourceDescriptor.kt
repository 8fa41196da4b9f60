package domain.streaming.source.remotecamera.network.model

import android.hardware.camera2.CameraCharacteristics
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One camera of an external device as listed in its capabilities: index, Camera2 id, display name
 * and facing.
 */
data class VideoSourceDescriptor(
    @SerializedName("id") val id: Int,
    @SerializedName("uniqueDeviceId") val uniqueDeviceId: String,
    @SerializedName("name") val name: String,
    @SerializedName("facing") val facing: CameraFacing
) : Serializable {

    enum class CameraFacing {
        FRONT,
        BACK,
        EXTERNAL,
        UNSPECIFIED
    }

    /** The Camera2 LENS_FACING value of [facing]. */
    val lensFacing: Int
        get() = when (facing) {
            // UNSPECIFIED falls into the else branch with BACK, so a camera whose facing is
            // unknown is handled as a back camera by Camera2 code.
            CameraFacing.FRONT -> CameraCharacteristics.LENS_FACING_FRONT
            CameraFacing.EXTERNAL -> CameraCharacteristics.LENS_FACING_EXTERNAL
            else -> CameraCharacteristics.LENS_FACING_BACK
        }
}
