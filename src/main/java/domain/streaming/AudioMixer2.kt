/*
 * Applies one gain to raw 16-bit PCM buffers in place and forwards each buffer as a Frame to every
 * output sink, in list order. The gain is shared across all names: setVolume stores it whatever
 * uniqueName is passed, and addSource and release do nothing.
 */
package domain.streaming

import domain.streaming.source.audio.AudioSink
import domain.streaming.source.audio.MixerSink
import media.Frame

class AudioMixer2(
    private val outputs: List<AudioSink>
) : MixerSink {
    private var gain = 1.0f

    override fun setVolume(uniqueName: String, gain: Float) {
        this.gain = gain
    }

    override fun addSource(uniqueName: String, sampleRate: Int, channelCount: Int) { }

    override fun release(uniqueName: String) { }

    override fun feed(uniqueName: String, bs: ByteArray, length: Int) {

        // Scale each 16-bit little-endian PCM sample by the gain.
        if (gain < 1f) {
            var i = 0
            // Walks byte pairs up to the end of the array rather than up to length; an odd
            // trailing byte is left unchanged.
            while (i <= bs.size - 2) {

                // The high byte keeps its sign, so value is the signed sample: bytes 0x00,0x80
                // give -32768, and a gain of 0.5 turns that into -16384, written back as
                // 0x00,0xC0.
                var value = (bs[i].toInt() and 0xff) or (bs[i + 1].toInt() shl 8)

                value = (value * gain).toInt()

                val b0 = (value and (0xff)).toByte()
                val b1 = (value shr 8).toByte()

                bs[i] = b0
                bs[i + 1] = b1
                i += 2
            }
        }

        // The frame covers the first length bytes of the same array that was just scaled.
        val frame = Frame(
            bs,
            0,
            length
        )

        outputs.forEach { output ->
            output.write(frame)
        }
    }
}
