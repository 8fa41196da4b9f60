/*
 * Runnable that hands its stored level to the owner's onZoomChanged callback, when set.
 */
package domain.streaming.source.remotecamera

internal class BatteryUpdateTask(
    val owner: RemoteCameraSource, val batteryLevel: Float
) : Runnable {

    override fun run() {
        owner.onZoomChanged?.invoke(batteryLevel)
    }
}
