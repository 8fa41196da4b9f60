package domain.streaming.source.remotecamera

import domain.networking.RemoteLatency
import domain.streaming.source.remotecamera.codec.AVFrame
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class LatencyScheduler(
    frameRate: Int,
    var latency: RemoteLatency,
    private val frameCallback: (AVFrame) -> Unit) {

    // Initialize scheduler
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    // Initialize base frame time offset and started flag
    private var started: Boolean = false

    var lastFrameTime: Long = 0
    var lastSentTime: Long = 0

    // Initialize fast queue for storing frames
    val frameQueue = ConcurrentLinkedDeque<AVFrame>()

    // Buffering delay in milliseconds
    private var latencyMillis: Long = when (latency) {
        RemoteLatency.LOW -> 80
        RemoteLatency.MEDIUM -> 280
        RemoteLatency.HIGH -> 1480
    }

    // Create frame task to send the frames
    init {
        // Tick period in microseconds, for example 30 fps gives 33333 µs.
        val frameTimeMicros = (1000000.0 / frameRate).toLong()
        scheduler.scheduleAtFixedRate(::publishFrames, frameTimeMicros, frameTimeMicros, TimeUnit.MICROSECONDS)
    }

    // Hands queued frames to the callback once the buffering delay has passed, keeping their original spacing
    private fun publishFrames() {
        val now = System.currentTimeMillis()
        val first = frameQueue.peekFirst() ?: return
        // The baseline is set once, from the first queued frame, and is never reset.
        if (!started) {
            started = true
            lastFrameTime = first.timestamp
            // Holds the first frame back by the buffering delay. With LOW (80 ms), a first frame
            // at timestamp 1000 seen at now=5000 goes out at 5080.
            lastSentTime = now + latencyMillis
        }
        while (true) {
            val frame = frameQueue.peekFirst() ?: return
            // A frame is released once its offset from the first frame fits within the wall time
            // since lastSentTime. Timestamps are compared in milliseconds. In the example above,
            // timestamp 1033 waits until now >= 5113.
            if (frame.timestamp - lastFrameTime > now - lastSentTime) return
            frameQueue.pollFirst()
            frameCallback(frame)
        }
    }

}
