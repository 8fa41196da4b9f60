/*
 * On each run, this timer task reads the client's current video bitrate quality, logs it and sends
 * its value as text in an UPDATE_BITRATEQUALITY message. Nothing is sent while the client has no
 * sourceClient.
 */
package domain.streaming

import domain.streaming.source.remotecamera.network.model.RemoteMessage
import java.util.TimerTask

class BitrateQualityTask(
    private val client: DefaultRemoteClient
) : TimerTask() {
    override fun run() {
        val quality = client.getVideoBitrateQuality()
        client.logger.info("Sending bitrate quality: $quality")
        client.sourceClient?.sendMessage(
            RemoteMessage(
                RemoteMessage.Command.UPDATE_BITRATEQUALITY,
                listOf(quality.value.toString())
            )
        )
    }
}
