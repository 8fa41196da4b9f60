/*
 * Despite its name, this class decodes AAC rather than encoding it. The constructor creates and
 * starts a MediaCodec AAC decoder from the announced rate and channel count, then starts a decoder
 * thread. enqueueFrame puts compressed frames on a bounded queue, the thread feeds them to the
 * codec and passes each decoded PCM buffer to the observer, and stop ends the thread and frees the
 * codec. If the decoder cannot be created, running stays false and every later frame is ignored.
 */
package domain.streaming.source.remotecamera.codec

import android.media.MediaCodec
import android.media.MediaFormat
import framework.logger.Logger
import media.Frame
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The audio codec of an external camera's stream on the studio side: it takes the camera's raw
 * AAC frames (enqueueFrame) and gives the decoded 16-bit PCM to [observer]. [audioFormat] is the
 * codec name the camera announced ("AAC_LC").
 */
class AudioEncoder(
    private val logger: Logger,
    private val audioFormat: String,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val observer: (Frame) -> Unit
) {
    private val queue = ArrayBlockingQueue<AVFrame>(QUEUE_CAPACITY)
    private var codec: MediaCodec? = null
    private var thread: Thread? = null

    @Volatile
    private var running = false

    init {
        try {
            // If creation, configuration or start throws, the assignment never happens, so codec
            // stays null and no thread is started.
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
                // csd-0 carries the two-byte AudioSpecificConfig, which the decoder needs to read
                // raw AAC frames that have no ADTS headers.
                format.setByteBuffer("csd-0", audioSpecificConfig())
                configure(format, null, null, 0)
                start()
            }
            running = true
            thread = Thread({ decodeLoop() }, "remote-audio-decoder").apply { start() }
        } catch (e: Exception) {
            logger.warn("No decoder for $audioFormat ${sampleRate}Hz x$channelCount: $e")
            codec?.release()
            codec = null
        }
    }

    /** AudioSpecificConfig of AAC LC at this rate and channel count. */
    private fun audioSpecificConfig(): ByteBuffer {
        val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        // An unlisted rate falls back to index 3, which is 48000 Hz.
        val index = rates.indexOf(sampleRate).takeIf { it >= 0 } ?: 3
        val objectType = 2
        // At 48000 Hz in stereo this is (2 shl 11) or (3 shl 7) or (2 shl 3) = 4496, which becomes
        // the bytes 0x11 and 0x90.
        val config = (objectType shl 11) or (index shl 7) or (channelCount shl 3)
        return ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte()))
    }

    /** Drops the frame when the decoder is behind by more than the queue holds. */
    fun enqueueFrame(frame: AVFrame) {
        // offer returns false on a full queue of 100, so the frame is dropped instead of blocking
        // the caller.
        if (running) queue.offer(frame)
    }

    private fun decodeLoop() {
        val decoder = codec ?: return
        val info = MediaCodec.BufferInfo()
        var pcm = ByteArray(0)
        while (running) {
            try {
                // The short poll lets the loop drain output and check running even when no input
                // arrives.
                queue.poll(10, TimeUnit.MILLISECONDS)?.let { frame ->
                    val data = frame.data ?: return@let
                    val index = decoder.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        val input = decoder.getInputBuffer(index)!!
                        input.clear()
                        // Rewinding before and after the copy leaves the frame's buffer at
                        // position 0, ready to be read again.
                        data.rewind()
                        input.put(data)
                        data.rewind()
                        // The timestamp is multiplied by 1000 to give the presentation time in
                        // microseconds that MediaCodec expects.
                        decoder.queueInputBuffer(index, 0, input.position(), frame.timestamp * 1000, 0)
                    }
                }
                var index = decoder.dequeueOutputBuffer(info, 0)
                // Draining goes on through format and buffer change signals and stops only when no
                // output is ready.
                while (index >= 0 || index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    if (index >= 0) {
                        if (info.size > 0) {
                            val output = decoder.getOutputBuffer(index)!!
                            // The pcm array is reused and grows only when needed, so the observer
                            // must use or copy the bytes before the next frame overwrites them.
                            if (pcm.size < info.size) pcm = ByteArray(info.size)
                            output.position(info.offset)
                            output.get(pcm, 0, info.size)
                            observer(Frame(pcm, 0, info.size, info.presentationTimeUs))
                        }
                        decoder.releaseOutputBuffer(index, false)
                    }
                    index = decoder.dequeueOutputBuffer(info, 0)
                }
            } catch (e: InterruptedException) {
                break
            } catch (e: IllegalStateException) {
                // Once stop releases the codec, codec calls throw IllegalStateException, which
                // ends the loop.
                break
            }
        }
    }

    fun stop() {
        running = false
        // The interrupt wakes a thread blocked in poll, and join waits at most 500 ms before the
        // codec is stopped.
        thread?.interrupt()
        thread?.join(500)
        thread = null
        codec?.let {
            runCatching { it.stop() }
            it.release()
        }
        codec = null
        queue.clear()
    }

    private companion object {
        const val QUEUE_CAPACITY = 100
    }
}
