/*
 * Drives a TCPClient that carries AVFrame batches to and from a remote camera. connect builds the
 * client, routes connection changes to reset and onStatusChanged, and turns incoming METADATA
 * frames into RemoteMessage objects for onMessage. Outgoing traffic goes through sendMessage,
 * which wraps JSON in a METADATA frame, and through onFrames, which forwards media batches and
 * samples channel statistics on each keyframe batch.
 */
package domain.streaming.source.remotecamera.network

import com.google.gson.Gson
import domain.streaming.source.remotecamera.codec.AVFrame
import domain.streaming.source.remotecamera.network.model.RemoteMessage

class RemoteCameraSourceClient {
    var bytesSent: Long = 0
    /**
     * Holds bytes per second between two keyframe batches, not frames per second.
     */
    var fps: Double = 0.0
    var lastTimeMillis: Long = 0
    var lastBytesSent: Long = 0
    var queuedFrames: Int = 0

    var tcpClient: TCPClient<List<AVFrame>, AVFrameChannel>? = null

    var onStatusChanged: ((Error?, Boolean) -> Unit)? = null
    var onMessage: ((RemoteMessage) -> Unit)? = null
    var onFpsUpdated: (() -> Unit)? = null

    fun reset() {
        // Marks the client disconnected and closes its channel, then detaches both callbacks so
        // the old client can no longer reach this object. Clearing tcpClient lets connect run
        // again.
        tcpClient?.run {
            connected = false
            channel?.close()
        }
        tcpClient?.onConnectionChanged = null
        tcpClient?.onPayload = null
        tcpClient = null
        bytesSent = 0
        fps = 0.0
        lastTimeMillis = 0
        lastBytesSent = 0
        queuedFrames = 0
    }

    fun connect(host: String, port: Int) {
        // Only one client at a time; call reset first to reconnect.
        if (tcpClient != null) return

        val client =
            TCPClient<List<AVFrame>, AVFrameChannel>(host = host, port = port)

        client.onConnectionChanged = { error, connected ->
            if (!connected) {
                // A disconnect resets state before listeners hear of it, so onStatusChanged
                // already sees tcpClient as null.
                reset()
            }
            onStatusChanged?.invoke(error, connected)
        }

        client.onPayload = { packet ->
            val metadataFrames = packet.filter { it.type == AVFrame.FrameType.METADATA }
            for (frame in metadataFrames) {
                // Each METADATA frame body, from index 0 to its limit, is decoded as UTF-8 JSON; a
                // frame that fails to parse is logged and skipped without affecting the others.
                val message: RemoteMessage? = try {
                    frame.data
                        ?.let { buffer ->
                            val bytes = buffer.array()
                            val length = buffer.limit()
                            val json = String(bytes, 0, length, Charsets.UTF_8)
                            RemoteMessage.fromJson(json)
                        }
                } catch (error: Throwable) {
                    error.printStackTrace()
                    null
                }

                if (message != null) {
                    onMessage?.invoke(message)
                }
            }
        }

        // Set before start: the connect thread sends the handshake through it.
        tcpClient = client
        if (!client.connected) {
            client.start()
        }
    }

    fun sendMessage(message: RemoteMessage?) {
        tcpClient ?: return
        val bytes = Gson().toJson(message).toByteArray(Charsets.UTF_8)
        // Sequence 1 selects the 5-byte frame header without a timestamp. The frame is released
        // right after send, which has already taken its own reference if it queued the frame.
        AVFrame(AVFrame.FrameType.METADATA, bytes.size, 1, timestamp = 0).apply {
            data?.put(bytes)
            tcpClient?.channel?.send(listOf(this))
            release()
        }
    }

    fun onFrames(frames: List<AVFrame>) {
        tcpClient?.channel?.send(frames)

        // frames must be non-empty, since the first element's type is read after the batch is
        // forwarded.
        if (frames[0].type != AVFrame.FrameType.VIDEO_KEYFRAME_PACKET) {
            return
        }
        if (tcpClient == null) {
            return
        }

        bytesSent = tcpClient?.channel?.bytesWritten() ?: 0L
        queuedFrames = tcpClient?.channel?.queueSize() ?: 0

        val now = System.currentTimeMillis()
        if (lastTimeMillis > 0) {
            // Example: 500000 bytes written over 2000 ms gives 500000 / 2.0 = 250000.0. The first
            // keyframe batch only records the baseline, because lastTimeMillis is still 0.
            fps = ((bytesSent - lastBytesSent).toDouble() / ((now - lastTimeMillis) / 1000.0))
            onFpsUpdated?.invoke()
        }

        lastTimeMillis = now
        lastBytesSent = bytesSent
    }

}
