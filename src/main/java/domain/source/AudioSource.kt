package domain.source

/**
 * Audio of a source (or of the mix) as the studio controls it: volume, mute, level metering.
 *
 * Implementations grew different names for the same members; the callers' names are the plain
 * functions (getVolume, isMuted, observe ...). Each alias defaults to the next one, so an
 * implementation overrides exactly one name of each group.
 */
interface AudioSource {

    fun getVolume(): Float = microphoneLevel

    fun setVolume(volume: Float): Unit = setMicrophoneGain(volume)

    fun isMuted(): Boolean = isMicrophoneMuted

    fun setMuted(muted: Boolean) {
        isMicrophoneMuted = muted
    }

    /** The volume (gain), under the name microphone sources use. */
    val microphoneLevel: Float get() = getVolume()

    fun setMicrophoneGain(gain: Float): Unit = setVolume(gain)

    var isMicrophoneMuted: Boolean
        get() = isMuted()
        set(value) = setMuted(value)

    /**
     * Calls onLevel with the (average, peak) level of each measured chunk, onVolume and onMuted on
     * changes; the returned function stops the observation.
     */
    fun observe(onLevel: (Float, Float) -> Unit, onVolume: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit =
        observeLevels(onLevel, onVolume, onMuted)

    fun observeLevels(onLevel: (Float, Float) -> Unit, onVolume: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit =
        observeAudio(onLevel, onVolume, onMuted)

    fun observeAudio(onLevel: (Float, Float) -> Unit, onVolume: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit =
        observeMicrophone(onLevel, onVolume, onMuted)

    fun observeMicrophone(onLevel: (Float, Float) -> Unit, onGain: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit =
        observe(onLevel, onGain, onMuted)

    fun release()

    companion object {
        /**
         * Observes a source that may be absent; without a source nothing is observed.
         */
        fun observe(
            source: AudioSource?,
            onLevelChanged: (Float, Float) -> Unit = { _, _ -> },
            onVolumeChanged: (Float) -> Unit = { },
            onMutedChanged: (Boolean) -> Unit = { },
        ): () -> Unit = source?.observe(onLevelChanged, onVolumeChanged, onMutedChanged) ?: { }

        /** Observes only the levels (left, right) of a source that may be absent. */
        fun observe(source: AudioSource?, onLevelChanged: (Float, Float) -> Unit): () -> Unit =
            observe(source, onLevelChanged, { }, { })
    }
}
