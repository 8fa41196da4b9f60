package domain.source

/**
 * Something that can be muted, such as the local playout of the mix.
 */
interface MuteControl {
    /**
     * PlayoutSink is this same type, so these three members are all a playout offers.
     */
    fun setMuted(value: Boolean)

    fun isMuted(): Boolean

    fun observeMute(mute: (Boolean) -> Unit): () -> Unit
}

/** The local playout of the mix, as the source manager hands it out. */
typealias PlayoutSink = MuteControl
