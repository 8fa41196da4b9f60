package domain.streaming.source.audio

import media.Frame

/**
 * Where a source delivers its decoded PCM audio: one input of a mixer, with its own volume, mute
 * and level metering. configure() announces the format before the first frame; release() takes
 * the input out of the mixer. The default members are the other names callers use for the same
 * operations.
 */
interface AudioOutput {

    /**
     * Called before the first frame, and again through resume when the format changes.
     */
    fun configure(sampleRate: Int, channelCount: Int)

    fun processFrame(frame: Frame)

    fun isMuted(): Boolean

    fun setMuted(value: Boolean)

    fun getVolume(): Float

    fun setVolume(value: Float)

    /**
     * levels gets (average, peak) per measured chunk; volume and mute get the current value at
     * once and then each change. The returned function removes these observers.
     */
    fun observeAudio(
        levels: ((Float, Float) -> Unit)?,
        volume: ((Float) -> Unit)?,
        mute: ((Boolean) -> Unit)?
    ): () -> Unit

    /** Called when the producer starts delivering. */
    fun onStart()

    /**
     * Takes the input out of the mixer. stop() and MixerCallback.pause() end here as well.
     */
    fun release()

    /**
     * Same as observeAudio, but with every observer required.
     */
    fun observeLevels(
        onLevel: (Float, Float) -> Unit,
        onVolume: (Float) -> Unit,
        onMuted: (Boolean) -> Unit
    ): () -> Unit = observeAudio(onLevel, onVolume, onMuted)

    fun sample(frame: Frame) = processFrame(frame)

    /**
     * stop() is release(). resume() below takes channels first and swaps them into configure's
     * order.
     */
    fun stop() = release()

    /** Delivery restarts in this format. */
    fun resume(channels: Int, sampleRate: Int) = configure(sampleRate, channels)

    /** Output of a file's audio track on or off; off is the same as muted. */
    fun setAudioEnabled(enabled: Boolean) = setMuted(!enabled)

    /**
     * Reads mute, so a muted output reports its audio as disabled, whatever set the mute.
     */
    fun isAudioEnabled(): Boolean = !isMuted()

    /** Decoded audio of a video file. */
    fun onVideoFrame(frame: Frame) = sample(frame)

    /** The video file ended; its input stays in the mix (a looping video goes on). */
    fun onVideoEnded() {}

    /**
     * Playback progress of a video's audio. An audio output keeps no playback position, so it
     * reports nothing; the returned function ends the observation.
     */
    fun observeProgress(
        onProgress: (Float, Float) -> Unit,
        onStart: (Float) -> Unit,
        onStop: (Boolean) -> Unit
    ): () -> Unit? = { null }
}
