package domain.streaming.source.remotecamera.network

import java.io.IOException
import java.net.Socket

/**
 * One connected socket carrying payloads of type P. start() runs the channel on the calling thread
 * until it is closed; received payloads go to onPayload with the channel id.
 */
abstract class Channel<P>(val id: Int, protected val socket: Socket) : Runnable {

    /**
     * Volatile because close() clears it from a thread other than the one running start().
     */
    @Volatile
    var running: Boolean = false

    /**
     * Receives the channel id, so one handler can serve several channels.
     */
    var onPayload: ((Int, P) -> Unit)? = null

    abstract fun start()

    abstract fun send(payload: P)

    abstract fun queueSize(): Int

    abstract fun bytesWritten(): Long

    /**
     * Lets a Channel be handed to a Thread; run() blocks just as start() does.
     */
    override fun run() = start()

    /**
     * Stops both directions; a blocked read ends with an exception and start() returns.
     */
    fun close() {
        // Cleared first, so by the time the blocked read throws, running is already false.
        running = false
        try {
            socket.close()
        } catch (e: IOException) {
            // already closed
        }
    }
}
