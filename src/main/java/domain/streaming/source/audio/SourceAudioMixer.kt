/*
 * Mixes PCM audio from several named sources into one 48 kHz stereo stream. addSource registers
 * each source with the native mixer under the hash code of its name, and adds a resampling
 * processor when the source's rate or channel count differs. feed then routes bytes through that
 * processor, if any, into the mixer, and release tears both down. The sources and processors maps
 * are shared by these methods, and the output is resumed when the first source arrives and paused
 * when the last one leaves.
 */
package domain.streaming.source.audio

import com.github.piasy.audio_mixer.AudioBuffer
import com.github.piasy.audio_mixer.AudioMixer
import com.github.piasy.audio_mixer.AudioResampler
import com.github.piasy.audio_mixer.MixerConfig
import com.github.piasy.audio_mixer.MixerSource
import framework.logger.Logger
import java.nio.ByteBuffer
import timing.RepeatingTask

class SourceAudioMixer(val callback: MixerCallback, private val loggerOld: Logger) : MixerSink {

    private data class SourceInfo(val uniqueName: String, val sampleRate: Int, val channels: Int) {
        override fun toString(): String {
            return "Source(uniqueName=$uniqueName, sampleRate=$sampleRate, channels=$channels)"
        }
    }

    /**
     * Output format of the mixer; bufferMillis is also the period of the repeating mixer task
     * started below.
     */
    private val sampleRate = 48000
    private val channels = 2
    private val bufferMillis = 10
    /**
     * Holds only sources the mixer accepted, so feed silently drops data for any other name.
     */
    private val sources = HashMap<String, SourceInfo>()
    @Volatile
    var active = true
    /**
     * Has an entry only for sources whose format differs from the mixer's.
     */
    private val processors = HashMap<String, BufferProcessor>()
    val mixer: AudioMixer
    val mixerHandler: RepeatingTask

    init {
        AudioMixer.globalInitialize()
        mixer = AudioMixer(
            MixerConfig(ArrayList(), sampleRate, channels, bufferMillis)
        )
        mixerHandler = threads.Threads.startRepeating(
            name = "multi-source-mixer",
            frequency = bufferMillis,
            runnableTask = MixerTask(this),
            priority = 6
        )
    }

    override fun addSource(uniqueName: String, sampleRate: Int, channels: Int) {
        // Read before adding, so resume fires only on the change from no sources to one.
        val shouldFireUnpause = this.sources.isEmpty()
        var successful = false
        try {
            // For example, a 44100 Hz mono source gets a resampler to 48000 Hz stereo, while a
            // 48000 Hz stereo source is fed unchanged.
            if (sampleRate != this.sampleRate || channels != this.channels) {
                val resampler = AudioResampler(
                    sampleRate,
                    channels,
                    this.sampleRate,
                    this.channels,
                    bufferMillis
                )
                val processor = ResamplingProcessor(resampler)
                processors[uniqueName] = processor
            }
            // Declared with the mixer's own rate and channels because feed resamples data before
            // it reaches the mixer.
            successful = mixer.addSource(
                MixerSource(
                    2, uniqueName.hashCode(), 1.0f, "", this.sampleRate, this.channels
                )
            )
            if (successful) {
                sources[uniqueName] = SourceInfo(uniqueName, sampleRate, channels)
            }
            if (shouldFireUnpause && sources.isNotEmpty()) {
                callback.output.resume(this.channels, this.sampleRate)
            }
        } finally {
            // In finally, so the attempt is logged even when resampler creation or mixer
            // registration throws.
            loggerOld.info("Multi source mixer adding $uniqueName with sample rate ${sampleRate}hz ${if (successful) "succeeded" else "failed"}")
        }
    }

    override fun setVolume(uniqueName: String, volume: Float) {
        mixer.updateVolume(uniqueName.hashCode(), volume)
    }
    override fun feed(uniqueName: String, buffer: ByteArray, size: Int) {
        if (sources[uniqueName] != null) {
            if (processors[uniqueName] != null) {
                // processedBuffer is the processor's reused backing array; only its first
                // processedSize bytes belong to this call.
                val (processedSize: Int, processedBuffer: ByteArray) = processors[uniqueName]!!.process(size, buffer)
                mixer.addRecordedData(uniqueName.hashCode(), processedBuffer, processedSize)
            } else {
                mixer.addRecordedData(uniqueName.hashCode(), buffer, size)
            }
        }
    }

    override fun release(uniqueName: String) {
        // Read before removal, so pause fires only when this call empties the map.
        val shouldFirePause = sources.isEmpty()
        processors.remove(uniqueName)?.release()
        if (sources.remove(uniqueName) != null) {
            mixer.removeSource(uniqueName.hashCode())
        }
        if (!shouldFirePause && sources.isEmpty()) {
            callback.pause()
        }
        loggerOld.info("Multi source mixer released $uniqueName")
    }

    private interface BufferProcessor {
        fun release()
        fun process(length: Int, buffer: ByteArray): Pair<Int, ByteArray>
    }

    private class ResamplingProcessor(private val resampler: AudioResampler): BufferProcessor {
        private var pendingBuffer: ByteBuffer? = null
        override fun release() {
            pendingBuffer = null
            resampler.destroy()
        }

        /**
         * Splits the input into chunks no larger than the resampler's input buffer, resamples each
         * and appends the output to a holder kept between calls. For example, 1920 bytes with an
         * input capacity of 960 run as two chunks.
         */
        override fun process(length: Int, buffer: ByteArray): Pair<Int, ByteArray> {
            var holderBuffer = pendingBuffer ?: ByteBuffer.allocate(length * 3).also { pendingBuffer = it }
            if (holderBuffer == null) {
                holderBuffer = ByteBuffer.allocate(length * 3)
                pendingBuffer = holderBuffer
            }
            // Resets the position to 0, so each call writes from the start and the returned count
            // covers only this call.
            holderBuffer.rewind()
            var lengthFilled = 0
            var remainingBytesFromLocal = length
            val tempCapacity: Int = resampler.inputBuffer.buffer.size
            while (remainingBytesFromLocal > 0) {
                val range = Math.min(tempCapacity, remainingBytesFromLocal)
                resampler.inputBuffer.size = range
                val localBuffer: ByteArray = resampler.inputBuffer.buffer
                System.arraycopy(
                    buffer,
                    length - remainingBytesFromLocal,
                    localBuffer,
                    0,
                    length - remainingBytesFromLocal + range - (length - remainingBytesFromLocal)
                )
                val tempBuffer: AudioBuffer = resampler.resample(resampler.inputBuffer)
                // For example, capacity 5760, position 5000 and a 1920-byte chunk: doubling gives
                // 11520, which is at least 6920, so one step suffices.
                if (holderBuffer.remaining() < tempBuffer.size) {
                    // Grow the holder by doubling until the resampled chunk fits, keeping what was written so far
                    var newCapacity = holderBuffer.capacity()
                    do {
                        newCapacity *= 2
                    } while (newCapacity < holderBuffer.position() + tempBuffer.size)
                    holderBuffer = ByteBuffer.allocate(newCapacity).also { buffer ->
                        holderBuffer.flip()
                        buffer.put(holderBuffer)
                    }
                    // Kept so later calls reuse the larger buffer instead of growing again.
                    pendingBuffer = holderBuffer
                }
                holderBuffer.put(tempBuffer.buffer, 0, tempBuffer.size)
                lengthFilled += tempBuffer.size
                remainingBytesFromLocal -= range
            }
            // array() returns the whole backing array, which may be longer than lengthFilled.
            return Pair(lengthFilled, holderBuffer.array())
        }
    }


}
