package domain.streaming.source.audio

import domain.source.AudioSource
import media.Frame

/**
 * Receives the mix of all sources and hands it to [output] (the master input of the final mixer),
 * which applies the master volume and mute. As an AudioSource it is what the studio's master audio
 * control adjusts.
 */
class MixerCallback(val output: AudioOutput) : AudioSource {

    fun processFrame(frame: Frame) = output.processFrame(frame)

    /** No source is left to mix. */
    fun pause() = output.release()

    /**
     * Volume and mute live only in output, so the master control and the final mixer always agree.
     */
    override fun getVolume(): Float = output.getVolume()

    override fun setVolume(volume: Float) {
        output.setVolume(volume)
    }

    override fun isMuted(): Boolean = output.isMuted()

    override fun setMuted(muted: Boolean) {
        output.setMuted(muted)
    }

    override fun observe(onLevel: (Float, Float) -> Unit, onVolume: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit {
        return output.observeAudio(onLevel, onVolume, onMuted)
    }

    /**
     * pause() and release() both release output; either way the master input leaves the mix.
     */
    override fun release() = output.release()
}
