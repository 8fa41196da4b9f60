/*
 * Accepts sockets on one background thread and wraps each in an AVFrameChannel with an increasing
 * id, stored in clients. Every channel runs on its own thread: onConnected fires before run and
 * onDisconnected after it, and then the entry is removed. stop clears running and closes the
 * listening socket, which ends the accept loop, and all remaining clients are then closed.
 */
package domain.streaming.source.remotecamera.network

import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class TCPServer<Payload, C : Channel<Payload>>(val port: Int) {

    /**
     * A concurrent map, because the accept thread inserts entries while client threads remove
     * them.
     */
    val clients: MutableMap<Int, C> = ConcurrentHashMap<Int, C>()

    var onPayload: ((Int, Payload) -> Unit)? = null
    var onConnected: ((Int) -> Unit)? = null
    var onDisconnected: ((Int) -> Unit)? = null

    var running: Boolean = false

    /**
     * Assigned only in start, so stop must not be called before start.
     */
    lateinit var server: ServerSocket

    fun start() {
        if (!running) {
            server = ServerSocket(port)
            running = true
            println("[SERVER] Listening on port ${server.localPort}")

            thread {
                // Ids start at 0 and grow by one per accepted socket, with no reuse during one
                // start.
                var clientCount = 0
                while (running) {

                    val socket = try {
                        // Accept failures, including the one caused by closing the socket in stop,
                        // loop back to check running.
                        server.accept() ?: continue
                    } catch (e: Exception) {
                        continue
                    }

                    @Suppress("UNCHECKED_CAST")
                    val client = AVFrameChannel(clientCount, socket, bufferCapacity = 10) as C
                    clients[clientCount] = client
                    clientCount++
                    onPayload?.let {
                        client.onPayload = it
                    }

                    // Each client is served on its own thread until its channel ends
                    thread {

                        onConnected?.invoke(client.id)

                        client.run()

                        onDisconnected?.invoke(client.id)
                        client.onPayload = null
                        clients.remove(client.id)
                    }
                }
                // Runs after the loop ends and closes every client still in the map.
                for ((_, client) in clients) {
                    client.close()
                }
                running = false
                println("[SERVER] Closed")
            }
        }
    }

    fun stop() {
        running = false
        server.close()
    }
}
