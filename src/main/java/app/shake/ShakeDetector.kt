/*
 * Turns sensor events into shake notifications by measuring total acceleration in g and calling
 * onShake when it passes a fixed threshold. While CrashGuard.isCrashing reports true, both
 * callbacks return at once, and any Throwable is passed to CrashGuard.handleThrowable.
 */
package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import crashguard.CrashGuard
import kotlin.math.sqrt

class ShakeDetector : SensorEventListener {

    /**
     * Events are ignored while this is null.
     */
    var listener: ShakeListener? = null

    override fun onSensorChanged(event: SensorEvent) {
        if (CrashGuard.isCrashing(this)) {
            return
        }
        try {
            val listener = this.listener

            // 重力加速度（g）
            if (listener != null) {
                // In g units a device lying still reads about (0, 0, 1), a magnitude near 1.0, so
                // passing 2.3 needs roughly 22.6 m/s² combined.
                val gx = event.values[0] / SensorManager.GRAVITY_EARTH
                val gy = event.values[1] / SensorManager.GRAVITY_EARTH
                val gz = event.values[2] / SensorManager.GRAVITY_EARTH

                // 加速度の大きさ（重力加速度を 1.0 とする）
                val acceleration = sqrt(
                        gx.toDouble() * gx + gy.toDouble() * gy + gz.toDouble() * gz)

                // しきい値
                val threshold = 2.3

                // しきい値を超えたら振られたと判断
                if (acceleration > threshold) {
                    (listener as ShakeHandler).onShake() // Detected
                }
            }
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (CrashGuard.isCrashing(this)) {
            return
        }
    }

    interface ShakeListener {
    }
}
