/*
 * This timer task sends the connected source client an UPDATE_STORAGESPACE message with the
 * available storage in bytes and a remaining-time text computed from the client's bitrates.
 */
package domain.streaming

import domain.streaming.source.remotecamera.network.model.RemoteMessage
import java.util.TimerTask

class StorageSpaceTask(
    private val client: DefaultRemoteClient
) : TimerTask() {
    override fun run() {

        // Both bitrates must be nonzero for the estimate. Otherwise storage is not queried at all,
        // and the task reports a zero byte count with no remaining-time text.
        val (space, remainingTime) = if (client.targetBitrate != 0 &&
            client.audioBitrate != 0
        ) {
            val bytes = client.storageSpace.availableSpace()
            val remainingString = client.storageSpace.remainingTime(
                bytes,
                client.targetBitrate,
                client.audioBitrate
            )
            RemoteMessage.StorageSpace(bytes, remainingString)
        } else RemoteMessage.StorageSpace(0, "")

        client.logger.info("Sending storage space: $space, $remainingTime")
        // Skipped when there is no sourceClient; the byte count and the time are sent as two
        // strings in that order.
        client.sourceClient?.sendMessage(
            RemoteMessage(
                RemoteMessage.Command.UPDATE_STORAGESPACE,
                listOf(space.toString(), remainingTime)
            )
        )
    }
}
