/*
 * Registers one back-facing camera with Robolectric's CameraManager shadow so that app code
 * listing cameras finds one. Its characteristics say it faces back, has a sensor orientation of 90
 * and supports the backward-compatible capability.
 */
package app.screen.master

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The host's camera under Robolectric: one back camera in its CameraManager shadow. */
object HostCamera {
    fun install() {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(CameraManager::class.java)!!
        // Any listed camera makes install return at once, so calling it from every test never adds
        // a second camera "0".
        if (manager.cameraIdList.isNotEmpty()) return
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadowOf(manager).addCamera("0", characteristics)
    }
}
