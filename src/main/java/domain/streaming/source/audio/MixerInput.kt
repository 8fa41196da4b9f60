package domain.streaming.source.audio

import media.Frame

/**
 * One output of a mixer that forwards every frame to [target].
 */
class MixerInput(private val target: AudioSink) : AudioSink {
    /**
     * Passes frames on unchanged; it does no mixing of its own.
     */
    override fun write(frame: Frame) = target.write(frame)
}
