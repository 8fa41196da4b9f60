package domain.streaming.rtmp

/**
 * The packets waiting to go out on an RTMP session (video and audio in presentation order), with
 * the counters of what was sent and dropped; the rates and bitrate of StreamStats are computed
 * from them. Producers add under the queue's lock, the session's sender takes under it.
 */
class SendQueue : StreamStats() {

    /**
     * These return StreamStats' own lists, not copies. Change them only under the queue's lock.
     */
    val videoQueue: ArrayList<AVBuffer> get() = videoBuffers
    val audioQueue: ArrayList<AVBuffer> get() = audioBuffers

    /** Packets written to the connection. */
    var videoSent = 0
    var audioSent = 0

    /** Packets the connection refused. */
    var videoDropped = 0
    var audioDropped = 0
    var videoDroppedBytes = 0L
    var audioDroppedBytes = 0L

    /** Bytes of frames refused because the queue was full. */
    var droppedVideoBytes = 0L
    var droppedAudioBytes = 0L

    /** Bytes written to the connection; the bitrate is measured on them. */
    var videoSentBytes: Long
        get() = videoBytes
        set(value) {
            // Writing here changes StreamStats' byte count, and so the measured bitrate.
            videoBytes = value
        }
    var audioSentBytes: Long
        get() = audioBytes
        set(value) {
            audioBytes = value
        }

    /**
     * Frame counts are the sent-packet counters, not queue lengths.
     */
    val videoFrameCount: Int get() = videoSent
    val audioFrameCount: Int get() = audioSent

    /**
     * videoQueueSize and videoCount return the same value under two names.
     */
    fun videoQueueSize(): Int = videoCount
    fun audioQueueSize(): Int = audioCount
    fun videoCount(): Int = videoCount
    fun audioCount(): Int = audioCount
    fun averageRate(): Double = averageRate
    fun videoRate(): Double = videoRate

    fun recordSample() = sample()

    /**
     * Java callers see these two as formatBytes and roundTo3.
     */
    @JvmName("formatBytes")
    fun formatBitrate(value: Double): String = value.formatBitrate()

    @JvmName("roundTo3")
    fun round3(value: Double): Double = value.round3()
}
