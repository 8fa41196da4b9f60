package domain.source

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest

interface CameraSource : Source {
    /**
     * Each entry maps to the matching Camera2 LENS_FACING constant.
     */
    enum class CameraFacing(val androidCameraFacing: Int) {
        Front(CameraCharacteristics.LENS_FACING_FRONT),
        Back(CameraCharacteristics.LENS_FACING_BACK),
        External(CameraCharacteristics.LENS_FACING_EXTERNAL),
    }

    /**
     * Each mode pairs a Camera2 CONTROL_AWB_MODE value with the string used on the wire. Wire
     * strings must stay unique, because lookup takes the first match.
     */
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
             * An unknown or empty string maps to Auto, so this never throws.
             */
            fun fromWireFormat(wireFormat: String): WhiteBalanceMode =
                WhiteBalanceMode.values()
                    .firstOrNull { it.wireFormat == wireFormat }
                    ?: Auto
        }

        fun getWireFormat(): String = wireFormat
    }

    data class Camera(
        val id: String,
        val facing: CameraFacing,
        val name: String,
    )

    fun isLive(): Boolean

    fun getAvailableCameras(): List<Camera>
    fun getCamera(): Camera
    fun getZoom(): Float
    fun getWhiteBalance(): WhiteBalanceMode

    fun getSupportedWhiteBalanceModes(): List<WhiteBalanceMode>
    fun selectCamera(camera: Camera)
    fun setZoom(zoom: Float)
    fun isAutoFocusSupported(): Boolean
    fun setAutoFocusEnabled(autoFocusOn: Boolean)
    fun setWhiteBalance(mode: WhiteBalanceMode)
    fun isTorchSupported(): Boolean
    fun setTorchEnabled(torchOn: Boolean)
    /**
     * The returned function is kept by the caller and invoked later.
     */
    fun registerStopCallback(callback: () -> Unit): () -> Unit
    /**
     * The pair holds the zoom limits that setZoom is expected to work within.
     */
    fun getZoomRange(): Pair<Float, Float>
}
