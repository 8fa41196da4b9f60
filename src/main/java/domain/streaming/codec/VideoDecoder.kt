/*
 * Plays a media file by pulling samples with a MediaExtractor and feeding them to MediaCodec
 * decoders. prepare() opens the URI, selects the first video track and the first audio track, and
 * builds mediaInfo with size, rotation, duration, channel count, sample rate and an audio byte
 * buffer. start2() creates and starts the decoders, with the video decoder drawing onto
 * outputSurface, then spawns a thread that runs runDecodeLoop(). That loop feeds whichever track
 * the extractor is on, drains output and paces it against a wall-clock anchor, and hands PCM to
 * the listener. prepare() must come first and outputSurface must be set before the codecs are
 * created; release() tears everything down.
 */
package domain.streaming.codec

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.view.Surface
import domain.streaming.source.video.codec.AudioInfo
import domain.streaming.source.video.codec.MediaInfo
import domain.streaming.source.video.codec.MediaInfoExtractor
import domain.streaming.source.video.codec.VideoInfo
import framework.logger.Logger
import java.io.IOException
import media.Frame
import kotlin.math.min

class VideoDecoder(
    private val listener: FrameListener,
    private val logger: Logger
) {
    /**
     * Assigned only by prepare(); being lateinit, reading it before prepare() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaInfo: MediaInfo

    private var extractor: MediaExtractor? = null
    /**
     * Created by start2() or decode(), whichever runs first, and set back to null by release().
     */
    var videoCodec: MediaCodec? = null
    private var audioCodec: MediaCodec? = null
    /**
     * Set by start2() just before it spawns the thread, and cleared by prepare() and release();
     * the decode loop exits once it is false.
     */
    private var running = false
    private var decodeThread: Thread? = null

    /**
     * Read only when the video codec is configured, so it must be assigned before the first
     * start2() or decode(); changing it later does not affect an existing codec.
     */
    var outputSurface: Surface? = null

    /**
     * Reused for every dequeue on its track; it is read immediately afterwards for size and flags.
     */
    private val videoBufferInfo = MediaCodec.BufferInfo()
    private val audioBufferInfo = MediaCodec.BufferInfo()
    /**
     * Ensures codec start() runs once per codec lifetime; decode() and the loop set it, and
     * release() clears it.
     */
    @Volatile private var started = false
    /**
     * Playback clock anchor: baseMediaTimeMs of -1 means unset, and the next output frame pins
     * media time to the current elapsedRealtime.
     */
    @Volatile private var baseRealtimeMs = 0L
    @Volatile private var baseMediaTimeMs = -1L

    /**
     * Set after a non-looping end of stream; the loop thread keeps running but does no decoding
     * until start2() clears it.
     */
    @Volatile var finished = false
    @Volatile var looping = true
    /**
     * Tells start2() that it must rewind before resuming after a non-looping end of stream.
     */
    @Volatile private var restartPending = false

    /**
     * Counts only non-empty video buffers released for rendering.
     */
    private var renderedFrames: Long = 0

    /**
     * Stops a second end-of-stream buffer from being queued; a single flag serves both tracks, and
     * rewind() and release() reset it.
     */
    private var inputEnded = false

    class DecodingException : RuntimeException()

    interface FrameListener {
        fun onEndOfStream()
        fun onError(exception: Exception)
        fun onFrameDecoded(frame: Frame)
    }

    //runs on separate thread
    private fun runDecodeLoop() {
        // Marking started here makes later start2() calls skip codec start() while this thread
        // lives.
        if (!started) {
            started = true
        }

        while (running) {
            if (!finished) {
                // sampleTrackIndex is -1 once input is exhausted; mapping that to the video track
                // lets the video branch queue end of stream and keep draining output.
                val sourceTrackIndex = extractor!!.sampleTrackIndex.let {
                    if (it == -1) mediaInfo.videoInfo.trackIndex else it
                }
                when {
                    // process video frames
                    sourceTrackIndex == mediaInfo.videoInfo.trackIndex -> {
                        // input buffer for video
                        val inIndex = videoCodec!!.dequeueInputBuffer(TIMEOUT_US)
                        if (inIndex >= 0) {
                            val buffer = videoCodec!!.getInputBuffer(inIndex)!!
                            val sampleSize = extractor!!.readSampleData(buffer, 0)
                            // A negative size means the extractor has no more samples.
                            if (sampleSize < 0) {
                                if (!inputEnded) {
                                    videoCodec!!.queueInputBuffer(
                                        inIndex,
                                        0,
                                        0,
                                        0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                    )
                                    inputEnded = true
                                }
                            } else {
                                videoCodec!!.queueInputBuffer(
                                    inIndex,
                                    0,
                                    sampleSize,
                                    extractor!!.sampleTime,
                                    0
                                )
                                // advance() moves to the next sample in any selected track, so the
                                // next pass may take the audio branch.
                                extractor!!.advance()
                            }
                        }

                        // output buffer for video
                        val outIndex = videoCodec!!.dequeueOutputBuffer(videoBufferInfo, TIMEOUT_US)
                        val hasFrame: Boolean = outIndex >= 0
                        if (hasFrame) {
                            if (baseMediaTimeMs == -1L) {
                                baseRealtimeMs = SystemClock.elapsedRealtime()
                                // sampleTime is in microseconds and belongs to the next unread
                                // sample, since advance() already ran; dividing by 1000 gives
                                // milliseconds.
                                baseMediaTimeMs = extractor!!.sampleTime / 1000
                            }
                            // Sleeps in 5 ms steps until wall time catches up. Example: anchored
                            // at media 0 ms and realtime 5000 ms, a next sample at 40 ms waits
                            // until realtime reaches 5040. After input ends, sampleTime is -1, and
                            // -1 / 1000 is 0, so there is no wait.
                            while (extractor!!.sampleTime / 1000 > SystemClock.elapsedRealtime() - baseRealtimeMs + baseMediaTimeMs) {
                                try {
                                    Thread.sleep(5)
                                } catch (e: InterruptedException) {
                                    // release() interrupts this thread to stop it during a wait;
                                    // this restores the interrupt status and leaves the loop.
                                    decodeThread?.interrupt()
                                    return
                                }
                            }
                            // Only non-empty buffers are rendered to outputSurface; an empty
                            // end-of-stream buffer is just returned to the codec.
                            videoCodec!!.releaseOutputBuffer(outIndex, videoBufferInfo.size != 0)
                            if (videoBufferInfo.size != 0) renderedFrames++
                        }

                        // check end of stream for video
                        if (hasFrame && (videoBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                            // onEndOfStream() fires in both cases, so with looping on it fires at
                            // the end of every pass.
                            if (looping) {
                                rewind()
                            } else {
                                // Mark finished so that subsequent start2() can restart decoding
                                finished = true
                                restartPending = true
                            }
                            listener.onEndOfStream()
                        }
                    }
                    // process audio frames
                    sourceTrackIndex == mediaInfo.audioInfo!!.trackIndex -> {
                        // input buffer for audio
                        val inIndex = audioCodec!!.dequeueInputBuffer(TIMEOUT_US)
                        if (inIndex >= 0) {
                            val buffer = audioCodec!!.getInputBuffer(inIndex)!!
                            val sampleSize = extractor!!.readSampleData(buffer, 0)
                            if (sampleSize < 0) {
                                if (!inputEnded) {
                                    audioCodec!!.queueInputBuffer(
                                        inIndex,
                                        0,
                                        0,
                                        0L,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                    )
                                    inputEnded = true
                                }
                            } else {
                                audioCodec!!.queueInputBuffer(
                                    inIndex,
                                    0,
                                    sampleSize,
                                    extractor!!.sampleTime,
                                    0
                                )
                                extractor!!.advance()
                            }
                        }

                        // output buffer for audio
                        val outIndex = audioCodec!!.dequeueOutputBuffer(audioBufferInfo, TIMEOUT_US)
                        if (outIndex >= 0) {
                            if (baseMediaTimeMs == -1L) {
                                baseRealtimeMs = SystemClock.elapsedRealtime()
                                baseMediaTimeMs = extractor!!.sampleTime / 1000
                            }
                            while (extractor!!.sampleTime / 1000 > SystemClock.elapsedRealtime() - baseRealtimeMs + baseMediaTimeMs) {
                                try {
                                    Thread.sleep(5)
                                } catch (e: InterruptedException) {
                                    decodeThread?.interrupt()
                                    return
                                }
                            }
                            val outputBuffer = audioCodec!!.getOutputBuffer(outIndex)!!
                            // Reuses one shared buffer per frame, so the listener must copy the
                            // data before this thread overwrites it with the next frame. Output
                            // beyond the buffer size is delivered in further frames.
                            val data = mediaInfo.audioInfo!!.frameBuffer!!
                            // n is capped at the buffer size: a 10000-byte output into a 4096-byte
                            // stereo buffer yields frames of 4096, 4096 and 1808 bytes.
                            while (outputBuffer.hasRemaining()) {
                                val n = min(outputBuffer.remaining(), data.size)
                                outputBuffer[data, 0, n]
                                listener.onFrameDecoded(Frame(data, 0, n))
                            }
                            // Audio output is never rendered; its bytes have already been copied
                            // out to the listener.
                            audioCodec!!.releaseOutputBuffer(outIndex, false)
                        }

                        // check end of stream for audio
                        if (outIndex >= 0 && (audioBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // rewind() flushes only the video codec; the audio codec keeps its
                            // state across the seek.
                            if (looping) {
                                rewind()
                            } else {
                                // Mark finished so that subsequent start2() can restart decoding
                                finished = true
                                restartPending = true
                            }
                            listener.onEndOfStream()
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the playback flags before stopping the thread, so a later prepare() and start2()
     * begin from a fresh state.
     */
    fun release() {
        running = false
        baseMediaTimeMs = -1L
        finished = false
        restartPending = false
        inputEnded = false

        decodeThread?.let { thread ->
            thread.interrupt()
            try {
                // Waits at most 100 ms for the loop to notice the interrupt or the cleared running
                // flag.
                thread.join(100)
            } catch (e: InterruptedException) {
                thread.interrupt()
            }
            decodeThread = null
        }

        // stop() throws IllegalStateException in the wrong codec state, and the !! throws
        // NullPointerException if no video codec was created; either way both references are
        // dropped.
        try {
            videoCodec!!.stop()
            videoCodec!!.release()
            videoCodec = null

            audioCodec?.let { codec ->
                codec.stop()
                codec.release()
                audioCodec = null
            }
            started = false
        } catch (e: IllegalStateException) {
            videoCodec = null
            audioCodec = null
        } catch (e: NullPointerException) {
            videoCodec = null
            audioCodec = null
        }

        // After this, extractor is null, so prepare() must run again before decode() or start2().
        extractor?.let {
            it.release()
            extractor = null
        }
    }

    /**
     * Throws IOException if the source cannot be opened, and MediaInfoExtractor.NoVideoException
     * if it has no video track.
     */
    @Throws(IOException::class)
    fun prepare(context: Context, uri: Uri) {
        // init running state
        running = false

        // create new extractor data object
        extractor = MediaExtractor()

        // extract media information from file and sort into data object
        var videoInfo = VideoInfo()
        var audioInfo: AudioInfo? = AudioInfo()

        try {
            extractor!!.setDataSource(context, uri, null)
        } catch (e: IOException) {
            logger.e("Could not extract media data.")
            throw e
        }

        // Only the first video and the first audio track are selected; selecting both makes the
        // extractor interleave their samples in one stream.
        for (i in 0 until extractor!!.trackCount) {
            val format = extractor!!.getTrackFormat(i)
            // Tracks without a MIME type are skipped.
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("video/")) {
                if (videoInfo.trackIndex == -1) {
                    extractor!!.selectTrack(i)
                    videoInfo = videoInfo.copy(format, i, mime)
                }
            } else if (mime.startsWith("audio/")) {
                if (audioInfo?.trackIndex == -1) {
                    extractor!!.selectTrack(i)
                    audioInfo = audioInfo!!.copy(format, mime, i)
                }
            }
        }

        // check if actually a video was found
        val videoFormat = videoInfo.format
            ?: throw MediaInfoExtractor.NoVideoException()
        // Width and height are read from the chosen video format; getInteger throws if the key is
        // missing.
        videoInfo = videoInfo.copy(
            width = videoFormat.getInteger(MediaFormat.KEY_WIDTH),
            height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
        )

        // Get duration.
        var durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION)

        // Get rotation.
        if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            videoInfo = videoInfo.copy(rotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION))
        }

        // check if a audio channel was found
        val audioFormat = audioInfo?.format
        if (audioFormat != null) {
            durationUs = audioFormat.getLong(MediaFormat.KEY_DURATION)
            val channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var lengthInByte = 0
            var sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)

            // calculate length of audio frame depending on channel count
            var nextFrame: ByteArray? = null

            if (channelCount >= 1) {
                // 2048 bytes per channel: mono gives 1024... no, mono gives 2048 bytes, and stereo
                // gives 4096 bytes, which is the buffer the loop fills per listener frame.
                lengthInByte = channelCount * 2048
                nextFrame = ByteArray(lengthInByte)
            } else {
                // With a channel count below 1, frameBuffer stays null.
                logger.f("No audio channel was found.")
            }

            // add to data object
            if (audioInfo != null) {
                audioInfo = audioInfo.copy(
                    isStereo = (channelCount >= 2),
                    channelCount = channelCount,
                    sampleRate = sampleRate,
                    frameBuffer = nextFrame
                )
            }
        } else {
            logger.f("Audio format was null.")
            // Without an audio track, audioInfo is null and start2() creates no audio codec.
            audioInfo = null
        }

        mediaInfo = MediaInfo(videoInfo, audioInfo, durationUs)
    }

    /**
     * Seeks back to the start of the file and resets the playback clock, so that decoding
     * continues from the beginning as if in a loop.
     */
    private fun rewind() {
        // Flushing drops buffers queued before the seek; seeking to the closest sync sample at 0
        // lets decoding restart cleanly.
        videoCodec!!.flush()
        extractor!!.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        baseRealtimeMs = SystemClock.elapsedRealtime()
        // -1 makes the next output frame re-anchor the clock, so the new pass is not delayed to
        // match the old one.
        baseMediaTimeMs = -1L
        inputEnded = false
    }

    /**
     * Three outcomes: codec setup errors go to listener.onError() and nothing starts; after a
     * non-looping end the existing loop thread is resumed; otherwise the codecs are started if
     * needed and a new decode thread is spawned.
     */
    fun start2() {
        // check if video track is selected
        if (mediaInfo.videoInfo.format == null) {
            throw DecodingException()
        }

        // configure surface and decoder
        try {
            // Codecs are created only if missing, so after decode() this reuses the already
            // started codecs.
            if (videoCodec == null) {
                videoCodec = MediaCodec
                    .createDecoderByType(mediaInfo.videoInfo.mime!!)
                    .apply {
                        configure(mediaInfo.videoInfo.format, outputSurface, null, 0)
                    }
            }

            // configure audio track or mark as unavailable
            if (audioCodec == null && mediaInfo.audioInfo != null && mediaInfo.audioInfo?.format != null) {
                audioCodec = MediaCodec
                    .createDecoderByType(mediaInfo.audioInfo!!.mime!!)
                    .apply {
                        configure(mediaInfo.audioInfo!!.format, null, null, 0)
                    }
            }
        } catch (e: Exception) {
            listener.onError(e)
            return
        }

        // The decode thread is still alive here because running was never cleared, so clearing
        // finished is enough to resume it without a new thread.
        if (finished) {
            if (restartPending) {
                restartPending = false
                rewind()
            }
            finished = false
            baseMediaTimeMs = -1L
            return
        }

        // Skipped after decode() or an earlier loop run, since calling start() again on a running
        // codec throws.
        if (!started) {
            videoCodec!!.start()
            audioCodec?.start()
        }

        running = true
        decodeThread = Thread { runDecodeLoop() }.apply { start() }
    }

    /**
     * Shows the first video frame on the output surface without starting playback: the codecs
     * are created and started (start2() then only starts the decode loop). Gives up after two
     * seconds without a frame.
     */
    fun decode() {
        val format = mediaInfo.videoInfo.format ?: throw DecodingException()
        try {
            if (videoCodec == null) {
                videoCodec = MediaCodec.createDecoderByType(mediaInfo.videoInfo.mime!!).apply {
                    configure(format, outputSurface, null, 0)
                }
            }
            if (audioCodec == null && mediaInfo.audioInfo?.format != null) {
                audioCodec = MediaCodec.createDecoderByType(mediaInfo.audioInfo!!.mime!!).apply {
                    configure(mediaInfo.audioInfo!!.format, null, null, 0)
                }
            }
            if (!started) {
                videoCodec!!.start()
                audioCodec?.start()
                started = true
            }
            val codec = videoCodec!!
            // Gives up after 2000 ms of wall time.
            val deadline = SystemClock.elapsedRealtime() + 2000
            while (SystemClock.elapsedRealtime() < deadline) {
                // Only video samples are queued; samples from other tracks are skipped with
                // advance(), so the extractor stays where this method stopped and start2()
                // continues from there.
                if (extractor!!.sampleTrackIndex == mediaInfo.videoInfo.trackIndex) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor!!.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        if (size < 0) return
                        codec.queueInputBuffer(inIndex, 0, size, extractor!!.sampleTime, 0)
                        extractor!!.advance()
                    }
                } else if (!extractor!!.advance()) {
                    return
                }
                val outIndex = codec.dequeueOutputBuffer(videoBufferInfo, TIMEOUT_US)
                if (outIndex >= 0) {
                    codec.releaseOutputBuffer(outIndex, videoBufferInfo.size != 0)
                    // Returns at the first non-empty frame, which is rendered to the surface; the
                    // playback clock is not anchored here.
                    if (videoBufferInfo.size != 0) return
                }
            }
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    /**
     * Null when prepare() found no audio track.
     */
    fun getAudioInfo(): AudioInfo? {
        return mediaInfo.audioInfo
    }

    companion object {
        /**
         * Each dequeue waits at most 10000 µs, which is 10 ms.
         */
        private const val TIMEOUT_US: Long = 10000

    }
}
