package domain.streaming

import android.os.BatteryManager
import domain.streaming.source.remotecamera.network.model.RemoteMessage
import java.util.TimerTask

/**
 * Tells the studio the external device's battery level (0..1); runs on the client's timer while
 * connected.
 */
class HeartbeatTask(
    private val client: DefaultRemoteClient
) : TimerTask() {
    override fun run() {
        // Capacity is a percentage: 87 becomes 0.87, sent as the text "0.87".
        val level = client.batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0f
        // Nothing is sent while there is no source client.
        client.sourceClient?.sendMessage(
            RemoteMessage(RemoteMessage.Command.UPDATE_BATTERYLEVEL, listOf("$level"))
        )
    }
}
