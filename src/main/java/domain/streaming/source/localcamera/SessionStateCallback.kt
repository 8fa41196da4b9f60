/*
 * Handles the outcome of creating a capture session: on success it starts the repeating preview
 * request with the session's current configuration and then tells the listener the preview
 * started; on any failure it reports an error instead.
 */
package domain.streaming.source.localcamera

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.view.Surface

internal class SessionStateCallback(
    val session: CameraSession,
    val device: CameraDevice,
    val surface: Surface,
) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(captureSession: CameraCaptureSession) {
        // Stored before the request is built so the session holds it even if building fails.
        session.captureSession = captureSession
        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
            }
            val applyBuilder = session.run {
                builder.also { applyConfiguration(currentConfiguration, it) }
            }
            captureSession.setRepeatingRequest(
                applyBuilder.build(),
                null,
                session.backgroundHandler
            )
            // Set only after the repeating request succeeds; until then
            // LocalCameraSource.applyConfiguration only stores settings.
            session.captureRequestBuilder = applyBuilder
        } catch (ex: CameraAccessException) {
            session.listener.onError(ex)
            // Skips onPreviewStarted so the listener sees either an error or a start, not both.
            return
        }
        session.listener.onPreviewStarted()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // The parameter shadows the field, hence this.session to reach the CameraSession.
        this.session.listener.onError(RuntimeException("Camera capture session configuration failed!"))
    }
}
