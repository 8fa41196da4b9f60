package domain.streaming.source.localcamera

import android.annotation.SuppressLint
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import framework.logger.Logger

/**
 * Implements `CameraDevice.StateCallback()` to manage the camera session.
 * - It initializes a `Handler` object using `HandlerThread` for the background operations.
 * - `applyConfiguration()` applies a configuration to a capture request builder.
 * - `onOpened()` handles the opening of the camera and creates the capture session once.
 * - `onDisconnected()` handles the closing of the camera.
 * - `onError()` handles any errors that occur on the camera device.
 *
 * @property cameraManager CameraManager instance that is used to manage the camera device.
 * @property currentConfiguration Configuration instance that stores the current configuration of the camera session.
 * @property listener Listener instance that listens to different events that occur during the camera session.
 */
internal class CameraSession constructor(
    private val cameraManager: CameraManager,
    val listener: Listener,
    var currentConfiguration: Configuration,
    private val surface: Surface,
    private val selectedCameraId: String
) : CameraDevice.StateCallback() {

    interface Listener {
        fun onSessionOpened()
        fun onPreviewStarted()
        fun onClosed()
        fun onError(throwable: Throwable)
    }



    var captureSession: CameraCaptureSession? = null
    var captureRequestBuilder: CaptureRequest.Builder? = null
    var cameraDevice: CameraDevice? = null
    var sessionRequested = false

    /**
     * Created on first access, and the thread it starts is not stopped anywhere here.
     */
    val backgroundHandler: Handler by lazy {
        val handlerThread = HandlerThread("REC-LocalCamera")
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    /**
     * Writes every configuration field into the builder, so a rebuilt request fully reflects
     * currentConfiguration.
     */
    fun applyConfiguration(configuration: Configuration, builder: CaptureRequest.Builder) = with(configuration) {
        builder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalance.getAndroidValue())
        builder.set(CaptureRequest.FLASH_MODE, if (torchOn) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        builder.set(CaptureRequest.SCALER_CROP_REGION, run {
            val zoom: Float = this.zoom
            val characteristics: CameraCharacteristics = cameraManager.getCameraCharacteristics(selectedCameraId)
            val rect: Rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
            val centerX: Int = rect.width() / 2
            val centerY: Int = rect.height() / 2
            // The crop is centred on the active array, with half-size divided by zoom. For
            // example, a 4000x3000 array at zoom 2 gives a 2000x1500 crop from (1000,750) to
            // (3000,2250). At zoom 1 the crop covers the full array.
            val cropWidth = (rect.width() * 0.5f / zoom).toInt()
            val cropHeight = (rect.height() * 0.5f / zoom).toInt()
            Rect().also { it.set(centerX - cropWidth, centerY - cropHeight, (centerX + cropWidth), (centerY + cropHeight))}
        })
        builder.set(CaptureRequest.CONTROL_AF_MODE, if (autoFocus) CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO else CaptureRequest.CONTROL_AF_MODE_OFF)
    }

    /**
     * Opens the selected camera; the session is created in onOpened. Needs the camera permission.
     */
    @SuppressLint("MissingPermission")
    fun openCamera() {
        try {
            cameraManager.openCamera(selectedCameraId, this, backgroundHandler)
        } catch (e: CameraAccessException) {
            listener.onError(e)
        }
    }

    /**
     * Stops the preview and closes the session and the camera.
     */
    fun releaseCamera() {
        runCatching { captureSession?.close() }
        captureSession = null
        captureRequestBuilder = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
    }

    override fun onDisconnected(camera: CameraDevice) {
        // Closing may throw on an already broken device, and the failure is ignored so that the
        // state still clears and onClosed is still reported.
        runCatching {
            camera.close()
        }
        cameraDevice = null
        listener.onClosed()
    }

    override fun onOpened(camera: CameraDevice) {
        cameraDevice = camera
        // The capture session is created only once per CameraSession, even if onOpened is
        // delivered again.
        if (sessionRequested.not()) {
            sessionRequested = true
            try {
                val surfaceList: ArrayList<Surface> = arrayListOf<Surface>().also { it.add(surface) }
                // A null handler makes the session callbacks run on the calling thread's looper.
                camera.createCaptureSession(surfaceList, SessionStateCallback(this, camera, surface), null)
            } catch (e: CameraAccessException) {
                listener.onError(e)
            }
        }
        // Called even when session creation threw, right after onError.
        listener.onSessionOpened()
    }

    override fun onError(camera: CameraDevice, error: Int) {
        // Errors are not reported through listener.onError. They are treated as a disconnect,
        // closing the device and reporting onClosed.
        this.onDisconnected(camera)
    }



    class LoggingListener(private val loggerOld: Logger, private val tag: String) : Listener {
        override fun onSessionOpened() {
            loggerOld.info("[$tag] onOpened() called")
        }

        override fun onPreviewStarted() {
            loggerOld.info("[$tag] onPreviewStarted() called")
        }

        override fun onClosed() {
            loggerOld.info("[$tag] onClosed() called")
        }

        override fun onError(throwable: Throwable) {
            loggerOld.e("[$tag] onError() called with: throwable = [${Log.getStackTraceString(throwable)}]")
        }
    }
}
