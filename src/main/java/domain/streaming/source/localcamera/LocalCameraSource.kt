/*
 * Exposes one device camera as a video source that draws into a GL renderer, and passes its
 * microphone members through to the wrapped audio source. createRenderer sizes a SurfaceRenderer
 * to the best matching preview resolution, keeps its surface and opens a CameraSession on it;
 * switching camera later reopens on that same surface. Every setting change goes through
 * applyConfiguration, which always stores the new Configuration and pushes it to the camera only
 * once the session has a capture request builder, so earlier changes are picked up when the
 * session is configured.
 */
package domain.streaming.source.localcamera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.opengl.EGLContext
import android.util.Size
import android.view.Surface
import domain.source.AudioSource
import domain.source.CameraSource
import domain.streaming.source.remotecamera.network.model.DeviceCapabilities
import rendering.SourceDrawContext
import framework.logger.Logger
import rendering.SurfaceRenderer
import java.util.Locale
import kotlin.Pair

class LocalCameraSource(
    private val cameraManager: CameraManager,
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val portrait: Boolean,
    private val localMicrophone: AudioSource,
    private val loggerOld: Logger,
    private val sourceId: String,
) : CameraSource, AudioSource {

    // public api

    override var renderer: SourceDrawContext? = null
        private set

    override val id: String
        get() = sourceId

    override fun createRenderer(eglContext: EGLContext): SourceDrawContext {
        val characteristics = cameraManager.getCameraCharacteristics(selectedCamera.id)
        val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
        // Adding 720 keeps the dividend non-negative, because Kotlin's % keeps its sign; e.g. a
        // front sensor at 270 in portrait gives (270-0-270+720)%360 = 0, a back sensor at 90 in
        // landscape gives (90-90-90+720)%360 = 270.
        val rotation = if (map == null) {
            0
        } else {
            // The !! throws if the camera reports no sensor orientation.
            val sensorOrientation = characteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
            val displayOffset = if (portrait) 0 else 90
            when (characteristics[CameraCharacteristics.LENS_FACING]) {
                CameraCharacteristics.LENS_FACING_FRONT -> (sensorOrientation - displayOffset - 270 + 720) % 360
                else -> (sensorOrientation - displayOffset - 90 + 720) % 360
            }
        }
        val sizeSelector = PreviewSizeSelector(loggerOld)
        val characteristics1 = cameraManager.getCameraCharacteristics(selectedCamera.id)
        // In portrait the selector is asked for the landscape-shaped size and the result is
        // swapped back, e.g. a 720x1280 request picks 1280x720 and returns 720x1280.
        val previewSize = if (portrait) {
            sizeSelector.chooseSize(characteristics1, height, width).let { Size(it.height, it.width) }
        } else {
            sizeSelector.chooseSize(characteristics1, width, height)
        }
        val renderer = SurfaceRenderer(
            context,
            eglContext,
            previewSize.width,
            previewSize.height,
            rotation,
            width,
            height
        )
        // The surface must be stored before openCamera, which returns without opening while it is
        // null.
        surface = renderer.surface
        openCamera()

        this.renderer = renderer
        return renderer
    }

    /**
     * The session reference is kept, and renderer stays set.
     */
    override fun release() {

        session?.releaseCamera()
        loggerOld.info("Local camera released.")
    }

    // CameraSource impl

    override var camera: CameraSource.CameraInfo
        get() = selectedCamera
        set(value) {
            // The old session is released before the new camera opens. With session null,
            // applyConfiguration only resets the stored settings, which the new session then
            // starts from. The camera reopens only if createRenderer has already set a surface.
            selectedCamera = value
            session?.releaseCamera()
            session = null
            applyConfiguration(Configuration())
            openCamera()
        }

    override val availableCameras: List<CameraSource.CameraInfo>
        get() {
            // Rescans devices on every read; first throws if a descriptor's lensFacing matches no
            // CameraFacing value.
            return DeviceCapabilities()
                .apply { refreshSources(context) }
                .videoSources
                .map { descriptor ->
                    CameraSource.CameraInfo(
                        descriptor.uniqueDeviceId,
                        CameraSource.CameraFacing.values().first { it.lensFacing == descriptor.lensFacing },
                        descriptor.name
                    )
                }
        }

    override var whiteBalance: CameraSource.WhiteBalanceMode
        get() = configuration.whiteBalance
        set(value) {
            val newConfiguration = configuration.copy(whiteBalance = value)
            applyConfiguration(newConfiguration)
        }

    override val supportedWhiteBalanceModes: List<CameraSource.WhiteBalanceMode>
        get() {
            val characteristics = cameraManager.getCameraCharacteristics(selectedCamera.id)
            val availableAwbModes = mutableListOf<Int>().apply {
                characteristics[CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES]?.forEach {
                    add(it)
                }
            }
            // Auto is always left out; other modes stay only when their Android value is in the
            // reported AWB list, giving an empty list when that list is absent.
            return CameraSource.WhiteBalanceMode
                .values()
                .filterNot { it == CameraSource.WhiteBalanceMode.Auto }
                .filter { availableAwbModes.contains(it.getAndroidValue()) }
        }

    override var zoom: Float
        get() = configuration.zoom
        set(value) {
            applyConfiguration(configuration.copy(zoom = value))
        }

    override val zoomRange: Pair<Float, Float>
        get() {
            val characteristics = cameraManager.getCameraCharacteristics(selectedCamera.id)
            // Falls back to (1.0, 1.0), meaning no zoom, when the camera reports no maximum
            // digital zoom.
            return characteristics[CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM]
                ?.let { Pair(1.0f, it) }
                ?: Pair(1.0f, 1.0f)
        }

    override val isAutoFocusSupported: Boolean
        get() {
            return configuration.autoFocus
        }

    override fun setAutoFocusEnabled(enabled: Boolean) {
        applyConfiguration(configuration.copy(autoFocus = enabled))
    }

    override val isTorchSupported: Boolean
        get() {
            return configuration.torchOn
        }

    override fun setTorchEnabled(enabled: Boolean) {
        applyConfiguration(configuration.copy(torchOn = enabled))
    }

    override val isLive: Boolean
        get() {
            val characteristics = cameraManager.getCameraCharacteristics(selectedCamera.id)
            return characteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE] ?: false
        }

    override fun observeSettingsChange(onChange: () -> Unit): () -> Unit = {}

    // AudioSource impl

    override val microphoneLevel: Float by localMicrophone::microphoneLevel

    override fun setMicrophoneGain(gain: Float) = localMicrophone.setMicrophoneGain(gain)

    override var isMicrophoneMuted: Boolean by localMicrophone::isMicrophoneMuted

    override fun observeMicrophone(
        onLevel: (Float, Float) -> Unit,
        onGain: (Float) -> Unit,
        onMuted: (Boolean) -> Unit,
    ): () -> Unit = localMicrophone.observeMicrophone(onLevel, onGain, onMuted)

    // internal

    var configuration: Configuration = Configuration()
    /**
     * Runs at construction and throws NoSuchElementException when no video source is found.
     */
    override var selectedCamera: CameraSource.CameraInfo = availableCameras.first()
    private var surface: Surface? = null
    private var session: CameraSession? = null

    /**
     * Returns after storing the configuration until SessionStateCallback has set the builder, so
     * settings made while opening are applied in onConfigured.
     */
    fun applyConfiguration(newConfiguration: Configuration) {
        configuration = newConfiguration
        val session = session ?: return
        val builder = session.captureRequestBuilder ?: return
        // Errors from stopping the running request are swallowed so the new request is still built
        // and set.
        try {
            session.captureSession?.stopRepeating()
        } catch (t: Throwable) {
            // ignore
        }
        session.applyConfiguration(newConfiguration, builder)
        session.captureSession?.setRepeatingRequest(
            builder.build(),
            null,
            session.backgroundHandler
        )
        // Kept in step with the request so a reconfigured session starts from the latest settings.
        session.currentConfiguration = newConfiguration
    }

    /**
     * Replaces any previous session reference and names its logging listener after the lens
     * facing, e.g. camera-front.
     */
    private fun openCamera() {
        val surface = surface ?: return
        session = CameraSession(
            cameraManager = cameraManager,
            listener = CameraSession.LoggingListener(
                loggerOld, "camera-${selectedCamera.facing.name.lowercase(Locale.getDefault())}"
            ),
            currentConfiguration = configuration,
            surface = surface,
            selectedCameraId = selectedCamera.id
        ).apply {
            openCamera()
        }
    }
}
