/*
 * Keeps counters for a stream's audio and video buffers and bytes, and turns them into frame rates
 * and a byte rate. Nothing here adds to the buffer lists or byte counters; sample() only reads
 * them and compares them with the baseline from the previous accepted call. The first sample()
 * call only records that baseline. Later calls recompute the rates and notify stateHandler.
 */
package domain.streaming.rtmp

import kotlin.math.round

open class StreamStats {

    data class StateChangeHandler(val didChange: () -> Unit)

    data class AVBuffer(
        val packet: AMFBuffer,
        val absTime: Int,
        val size: Int,
        val isAudio: Boolean,
        val isKeyFrame: Boolean
    )

    var stateHandler: StateChangeHandler? = null

    var videoKeyFrames = 0
    var audioKeyFrames = 0
    var videoBytes = 0L
    var audioBytes = 0L
    var videoKeyFrameCount = 0
    var audioKeyFrameCount = 0
    var videoTimestamp = 0L
    var audioTimestamp = 0L

    /**
     * Divisor for every rate below, so each is a fraction of this nominal rate, not a raw frame
     * count.
     */
    var frameRate: Double = 30.0
    var hasSample = false

    var lastSampleTime: Long? = null
    var lastVideoCount = 0
    var lastAudioCount = 0
    var lastTotalBytes = 0L
    var videoFps = 0.0
    var audioFps = 0.0
    var bitrate = 0.0

    val videoBuffers = ArrayList<AVBuffer>()
    val audioBuffers = ArrayList<AVBuffer>()

    /**
     * Thresholds are binary multiples: 2,097,152 gives "2.0 MB" and 1,536 gives "2 kB".
     */
    fun Double.formatBitrate(): String = when {
        this >= 1_073_741_824 -> "%.1f GB".format(this / 1_073_741_824)
        this >= 1_048_576 -> "%.1f MB".format(this / 1_048_576)
        this >= 1024 -> "%.0f kB".format(this / 1024)
        else -> "$this b"
    }

    val videoRate: Double
        get() = (videoCount.toDouble() / (frameRate * 10 * 2).toInt()).round3()
    val averageRate: Double
        get() = (videoRate + ((audioCount.toDouble() / (frameRate * 10).toInt()).round3())) / 2

    fun sample() {
        if (lastSampleTime != null) {
            val now = System.nanoTime()
            // Elapsed time in seconds since the last accepted sample.
            val interval = (now - lastSampleTime!!) / 1e9
            // Samples closer together than this are skipped entirely
            if (interval < 0.98) {
                // Returning here also leaves the baseline untouched, so the next call measures
                // from the same starting point.
                return
            }
            // Video is also halved: 60 new video buffers in 1.0 s at frameRate 30 give 60 / 1.0 /
            // 30 / 2 = 1.0.
            videoFps = (((videoCount - lastVideoCount) / interval) / frameRate / 2).round3()
            audioFps = (((audioCount - lastAudioCount) / interval) / frameRate).round3()
            // Bytes per second across both streams, not divided by frameRate.
            bitrate = (((audioBytes + videoBytes) - lastTotalBytes) / interval)
            hasSample = true
            stateHandler?.didChange?.invoke()
        }
        lastSampleTime = System.nanoTime()
        lastVideoCount = videoCount
        lastAudioCount = audioCount
        lastTotalBytes = audioBytes + videoBytes
    }

    val videoCount: Int get() = videoBuffers.size
    val audioCount: Int get() = audioBuffers.size

    /**
     * Rounds to three decimals, e.g. 0.12345 becomes 0.123.
     */
    fun Double.round3(): Double =
        round(this * 1000) / 1000
}
