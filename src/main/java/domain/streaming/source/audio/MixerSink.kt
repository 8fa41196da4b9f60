package domain.streaming.source.audio

/**
 * A mixer seen from its inputs: each named input announces its format, sets its volume, feeds
 * 16-bit PCM bytes and is released when done.
 */
interface MixerSink {
    /**
     * uniqueName keys every call. addSource announces the format the later feed bytes use.
     */
    fun addSource(uniqueName: String, sampleRate: Int, channels: Int)

    fun setVolume(uniqueName: String, volume: Float)

    fun feed(uniqueName: String, buffer: ByteArray, size: Int)

    fun release(uniqueName: String)
}
