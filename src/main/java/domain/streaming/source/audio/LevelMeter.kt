package domain.streaming.source.audio

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Measures 16-bit little-endian PCM: after every [framesPerReport] measured frames it reports the
 * RMS and the peak level of those frames, both 0..1 and scaled by the current volume.
 */
class LevelMeter(
    private val framesPerReport: Int,
    val callback: (Float, Float) -> Unit,
    private val volume: () -> Float
) {
    private var frames = 0
    private var samples = 0L
    private var sumSquares = 0.0
    private var peak = 0

    fun measure(buffer: ByteArray, offset: Int, size: Int) {
        var i = offset
        // Stops one byte early so buffer[i + 1] stays in range. An odd trailing byte is skipped.
        val end = offset + size - 1
        while (i < end) {
            // Low byte unsigned, high byte signed: bytes 0x00 0x80 read as -32768.
            val sample = ((buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)).toShort().toInt()
            sumSquares += sample.toDouble() * sample
            peak = maxOf(peak, abs(sample))
            samples++
            i += 2
        }
        // Counts measure() calls, not samples.
        if (++frames >= framesPerReport) {
            val gain = volume()
            // A full-scale square wave gives about 1.0. samples is 0 only when no whole sample
            // arrived.
            val rms = if (samples > 0) sqrt(sumSquares / samples) / 32768.0 else 0.0
            // A volume above 1 can push levels past 1, hence the clamp.
            callback((rms * gain).toFloat().coerceIn(0f, 1f), (peak / 32768f * gain).coerceIn(0f, 1f))
            frames = 0
            samples = 0
            sumSquares = 0.0
            peak = 0
        }
    }
}
