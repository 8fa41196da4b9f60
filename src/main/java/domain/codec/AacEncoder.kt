package domain.codec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import domain.streaming.source.audio.AudioSink
import media.Frame
import stats.EncoderStats

/**
 * AAC-LC encoder of 48 kHz stereo 16-bit PCM written to it (it is the sink of the mix while a
 * stream or recording runs). Output goes to the session's AudioEncoderEventHandler: the output
 * format once, then every encoded frame, timestamped from the clock start by the samples written.
 */
class AacEncoder(
    bitrate: Int,
    maxInputSize: Int,
    private val handler: () -> AudioEncoderEventHandler?
) : AudioSink, EncoderStats {

    private val codec: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val thread: Thread

    @Volatile
    private var running = true

    @Volatile
    override var lastTimestampUs: Long = -1

    /** Start of the clock, in microseconds of System.nanoTime; -1 takes the first write's time. */
    @Volatile
    var timestampOffset: Long = -1

    /** The output format, kept for the receivers that come later (flush). */
    @Volatile
    private var outputFormat: MediaFormat? = null

    /** Time of the first sample since the clock start, and samples written since then. */
    private var firstSampleUs = -1L
    private var samplesWritten = 0L

    init {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxOf(maxInputSize, 8192))
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        thread = Thread({ drain() }, "aac-encoder").apply { start() }
    }

    @Synchronized
    override fun write(frame: Frame) {
        if (!running) return
        val now = System.nanoTime() / 1000
        if (timestampOffset < 0) timestampOffset = now
        if (firstSampleUs < 0) firstSampleUs = now - timestampOffset
        var offset = frame.offset
        var remaining = frame.size
        while (remaining > 0 && running) {
            val index = try {
                codec.dequeueInputBuffer(TIMEOUT_US)
            } catch (e: IllegalStateException) {
                return
            }
            if (index < 0) return
            val input = codec.getInputBuffer(index) ?: return
            input.clear()
            val chunk = minOf(remaining, input.remaining())
            input.put(frame.buffer, offset, chunk)
            val pts = firstSampleUs + samplesWritten * 1_000_000L / SAMPLE_RATE
            codec.queueInputBuffer(index, 0, chunk, pts, 0)
            samplesWritten += chunk / (2 * CHANNELS)
            offset += chunk
            remaining -= chunk
        }
    }

    private fun drain() {
        val info = MediaCodec.BufferInfo()
        while (running) {
            val index = try {
                codec.dequeueOutputBuffer(info, TIMEOUT_US)
            } catch (e: IllegalStateException) {
                break
            }
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    outputFormat = codec.outputFormat
                    handler()?.audioFormatSet?.invoke(codec.outputFormat)
                }
                index >= 0 -> {
                    val output = codec.getOutputBuffer(index)
                    if (output != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        if (info.presentationTimeUs <= lastTimestampUs) info.presentationTimeUs = lastTimestampUs + 1
                        lastTimestampUs = info.presentationTimeUs
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        val sample = output.slice()
                        info.offset = 0
                        handler()?.gotAudioData?.invoke(sample, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    /** Timestamps count from now on. */
    @Synchronized
    fun restartClock() {
        timestampOffset = System.nanoTime() / 1000
        lastTimestampUs = -1
        firstSampleUs = -1
        samplesWritten = 0
    }

    /** Starts over for a new receiver: the clock restarts and the receiver gets the output format again. */
    fun flush() {
        restartClock()
        outputFormat?.let { handler()?.audioFormatSet?.invoke(it) }
    }

    fun release() {
        running = false
        thread.join(500)
        synchronized(this) {
            runCatching { codec.stop() }
            codec.release()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 48000
        const val CHANNELS = 2
        const val TIMEOUT_US = 10_000L
    }
}
