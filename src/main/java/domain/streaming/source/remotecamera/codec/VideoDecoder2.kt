/*
 * Decodes H.264 onto a surface, and its methods must be called in order. setSurface and then init
 * give the output surface and the SPS and PPS formats, prepare creates and configures the codec,
 * and start starts the codec and a thread that drains inputQueue. The thread renders each decoded
 * buffer to the surface, and release stops the thread and frees the codec. Calling prepare before
 * init returns false, and calling start before a successful prepare does nothing.
 */
package domain.streaming.source.remotecamera.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decodes an external camera's H.264 frames onto a surface. Frames put in [inputQueue] carry one
 * NAL unit each, prefixed by its 4-byte length instead of a start code; the decoder thread turns
 * the prefix back into a start code for MediaCodec. init() takes SPS and PPS with start codes.
 */
class VideoDecoder2 {

    /**
     * Producers fill this queue directly, and it holds at most 60 frames.
     */
    val inputQueue: BlockingQueue<AVFrame> = ArrayBlockingQueue(QUEUE_CAPACITY)

    private var surface: Surface? = null
    private var format: MediaFormat? = null
    private var codec: MediaCodec? = null
    private var thread: Thread? = null

    @Volatile
    private var running = false

    fun setSurface(surface: Surface) {
        this.surface = surface
    }

    fun init(width: Int, height: Int, sps: ByteBuffer, pps: ByteBuffer) {
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setByteBuffer("csd-0", sps)
            setByteBuffer("csd-1", pps)
        }
    }

    /** Creates and configures the decoder; false when the device cannot decode this stream. */
    fun prepare(): Boolean {
        val format = format ?: return false
        return try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                // The surface given to setSurface must be set before this call, because configure
                // binds the decoder output to it.
                configure(format, surface, null, 0)
            }
            true
        } catch (e: Exception) {
            codec?.release()
            codec = null
            false
        }
    }

    fun start() {
        val decoder = codec ?: return
        // A second start is ignored, so only one decode thread runs.
        if (running) return
        running = true
        decoder.start()
        thread = Thread({ decodeLoop(decoder) }, "remote-video-decoder").apply { start() }
    }

    private fun decodeLoop(decoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            try {
                val frame = inputQueue.poll(10, TimeUnit.MILLISECONDS)
                if (frame != null) {
                    queueFrame(decoder, frame)
                }
                var index = decoder.dequeueOutputBuffer(info, 0)
                while (index >= 0 || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Only buffers that hold data are rendered to the surface, and the rest are
                    // just returned to the codec.
                    if (index >= 0) decoder.releaseOutputBuffer(index, info.size > 0)
                    index = decoder.dequeueOutputBuffer(info, 0)
                }
            } catch (e: InterruptedException) {
                break
            } catch (e: IllegalStateException) {
                break
            }
        }
    }

    private fun queueFrame(decoder: MediaCodec, frame: AVFrame) {
        val data = frame.data ?: return
        val index = decoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
        // If no input buffer frees up within 10 ms, the frame is dropped.
        if (index < 0) return
        val input = decoder.getInputBuffer(index) ?: return
        input.clear()
        data.rewind()
        val size = data.limit()
        // The 4-byte length prefix is replaced by the start code. A 104-byte frame is queued as 4
        // start-code bytes plus its 100 payload bytes. Frames of 4 bytes or fewer are copied
        // unchanged.
        if (size > 4) {
            input.put(START_CODE)
            data.position(4)
        }
        input.put(data)
        data.rewind()
        // The key-frame flag is set only for packets marked as key frames.
        val flags = if (frame.type == AVFrame.FrameType.VIDEO_KEYFRAME_PACKET) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        decoder.queueInputBuffer(index, 0, input.position(), frame.timestamp * 1000, flags)
    }

    fun release() {
        running = false
        // Interrupting the thread wakes it from its poll, and joining it before codec.stop stops
        // it from racing the release for up to 500 ms.
        thread?.interrupt()
        thread?.join(500)
        thread = null
        codec?.let {
            // Any failure in stop is ignored so that release still runs.
            runCatching { it.stop() }
            it.release()
        }
        codec = null
        inputQueue.clear()
    }

    private companion object {
        const val QUEUE_CAPACITY = 60
        const val INPUT_TIMEOUT_US = 10_000L
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
