/*
 * Connects to host:port on a background thread and wraps the socket in an AVFrameChannel with id 0
 * whose payloads are forwarded to onPayload. onConnectionChanged reports each change: an error
 * with false, true on connect, then false when the channel's blocking run returns.
 */
package domain.streaming.source.remotecamera.network

import java.net.Socket
import kotlin.concurrent.thread

class TCPClient<Payload, C : Channel<Payload>>(var host: String, var port: Int) {

    val bufferCapacity = 900

    var onConnectionChanged: ((Error?, Boolean) -> Unit)? = null

    var connected: Boolean = false

    var channel: C? = null

    var onPayload: ((Payload) -> Unit)? = null

    fun start() {
        thread {
            // On a failed connect the error is reported and the thread ends with connected still
            // false.
            val socket = try {
                Socket(host, port)
            } catch (e: Exception) {
                onConnectionChanged?.invoke(Error(e.localizedMessage), false)
                return@thread
            }

            connected = true

            @Suppress("UNCHECKED_CAST")
            val channel = AVFrameChannel(
                id = 0, socket = socket, bufferCapacity = bufferCapacity
            ) as C
            this.channel = channel

            channel.also {
                it.onPayload = { _, payload ->
                    onPayload?.invoke(payload)
                }
            }

            onConnectionChanged?.invoke(null, true)
            // Blocks this thread for the life of the connection. The state is then cleared before
            // the final false is reported.
            channel.run()

            connected = false
            this.channel = null
            onConnectionChanged?.invoke(null, false)
        }
    }
}
