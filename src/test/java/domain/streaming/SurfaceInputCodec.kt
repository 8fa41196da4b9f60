package domain.streaming

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * The test host's encoders: Robolectric's MediaCodec shadow plus an input surface, which it lacks.
 * What the renderer would draw into the surface is handed in with [draw] as the encoded frame; the
 * H.264 encoder reports [SPS]/[PPS] as its codec-specific data, and (as a device's encoder) gives its
 * output format only once the first frame has been drawn.
 */
@Implements(MediaCodec::class)
class SurfaceInputCodec : ShadowMediaCodec() {
    @RealObject
    lateinit var codec: MediaCodec

    /**
     * Recorded so draw can find the codec behind the surface the client renders into.
     */
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { surfaces[it] = codec }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        // Only codecs that gave out an input surface are held back. Decoders and the audio encoder
        // fall through to the shadow.
        if (surfaces.containsValue(codec) && codec !in drawn) {
            // timeoutUs is in microseconds and sleep takes milliseconds. Sleeping keeps a polling
            // loop from spinning.
            Thread.sleep(timeoutUs / 1000)
            return MediaCodec.INFO_TRY_AGAIN_LATER
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs)
    }

    companion object {
        val SPS = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1F, 0x8C.toByte(), 0x8D.toByte(), 0x40, 0x5A, 0x06, 0x5A)
        val PPS = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
        private val surfaces = ConcurrentHashMap<Surface, MediaCodec>()
        private val drawn = ConcurrentHashMap.newKeySet<MediaCodec>()
        private val startCode = byteArrayOf(0, 0, 0, 1)

        fun install() {
            // Passes each input buffer through unchanged, so drawn NAL units come out as the
            // encoded frames.
            addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(256 * 1024, 256 * 1024, object : CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    output.put(input)
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    // Annex B form: a start code before each parameter set.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(startCode + SPS))
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(startCode + PPS))
                }
            }))
        }

        /** One frame drawn into [surface] at the current time: an IDR slice of [size] bytes or a P slice. */
        fun draw(surface: Surface, keyFrame: Boolean, size: Int = 200) {
            val codec = surfaces.getValue(surface)
            // Waits up to 1 s for a free input buffer. The check below fails the draw if none
            // frees up.
            val index = codec.dequeueInputBuffer(1_000_000)
            check(index >= 0)
            // Filler bytes after the start code. Header 0x65 masks to NAL type 5 (IDR) and 0x41 to
            // type 1 (non-IDR).
            val nal = ByteArray(size) { 0x2A }.also { startCode.copyInto(it); it[4] = if (keyFrame) 0x65 else 0x41 }
            codec.getInputBuffer(index)!!.put(nal)
            // Presentation time is in microseconds, taken from the host clock when the frame is
            // drawn.
            codec.queueInputBuffer(index, 0, nal.size, System.nanoTime() / 1000, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            // Added after queueing, so the output held back above is released only once a frame is
            // there to come out.
            drawn.add(codec)
        }
    }
}
