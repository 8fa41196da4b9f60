/*
 * Describes a camera video source: which cameras exist and which is in use, plus zoom, white
 * balance, autofocus and torch controls. The enums map app-level choices to Camera2 constants.
 * WhiteBalanceMode also maps each choice to a lowercase string form, and fromWireFormat reads that
 * string back. Settings changes reach callers through callbacks registered with
 * observeSettingsChange.
 */
package domain.source

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest

interface CameraSource : Source {
    enum class CameraFacing(val androidCameraFacing: Int) {
        Front(CameraCharacteristics.LENS_FACING_FRONT),
        Back(CameraCharacteristics.LENS_FACING_BACK),
        External(CameraCharacteristics.LENS_FACING_EXTERNAL),
        ;

        /** The Camera2 LENS_FACING value, as local cameras name it. */
        val lensFacing: Int get() = androidCameraFacing
    }

    enum class WhiteBalanceMode(
        private val androidCameraWhiteBalanceMode: Int,
        private val wireFormat: String,
    ) {
        Auto(
            CaptureRequest.CONTROL_AWB_MODE_AUTO,
            "auto",
        ),
        Incandescent(
            CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
            "incandescent",
        ),
        WarmFlourescent(
            CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT,
            "warm_fluorescent",
        ),
        Fluorescent(
            CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT,
            "fluorescent",
        ),
        Twilight(
            CaptureRequest.CONTROL_AWB_MODE_TWILIGHT,
            "twilight",
        ),
        Daylight(
            CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT,
            "daylight",
        ),
        CloudyDaylight(
            CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
            "cloudy_daylight",
        ),
        Shade(
            CaptureRequest.CONTROL_AWB_MODE_SHADE,
            "shade",
        );

        fun getAndroidValue(): Int = androidCameraWhiteBalanceMode

        companion object {
            /**
             * Unknown strings fall back to Auto instead of throwing, e.g. "sunny" gives Auto.
             */
            fun fromWireFormat(wireFormat: String): WhiteBalanceMode =
                WhiteBalanceMode.values()
                    .firstOrNull { it.wireFormat == wireFormat }
                    ?: Auto
        }

        fun getWireFormat(): String = wireFormat
    }

    data class CameraInfo(
        val cameraId: String,
        val facing: CameraFacing,
        val name: String,
    ) {
        /** The Camera2 id, as local cameras name it. */
        val id: String get() = cameraId
    }

    val isLive: Boolean

    val availableCameras: List<CameraInfo>
    /**
     * The camera in use; implementations name it camera or selectedCamera, each defaulting to the
     * other.
     */
    var camera: CameraInfo
        get() = selectedCamera
        set(value) {
            selectedCamera = value
        }
    /**
     * The default camera and selectedCamera accessors each call the other. An implementation must
     * therefore override at least one of them, or the getters and setters recurse without end.
     */
    var selectedCamera: CameraInfo
        get() = camera
        set(value) {
            camera = value
        }
    var zoom: Float
    var whiteBalance: WhiteBalanceMode

    val supportedWhiteBalanceModes: List<WhiteBalanceMode>
    /**
     * Goes through the camera setter, so it reaches whichever of camera or selectedCamera an
     * implementation stores.
     */
    fun selectCamera(camera: CameraInfo) {
        this.camera = camera
    }
    val isAutoFocusSupported: Boolean
    fun setAutoFocusEnabled(enabled: Boolean)
    val isTorchSupported: Boolean
    fun setTorchEnabled(enabled: Boolean)
    fun observeSettingsChange(onChange: () -> Unit): () -> Unit
    val zoomRange: Pair<Float, Float>
}
