/*
 * A single shared audio source that makes no sound: it only stores the volume and mute flag it is
 * given, and release does nothing. Because it is an object, every user shares the same stored
 * values.
 */
package domain.source

object NoOpAudioSource : AudioSource {
    private var volume: Float = 0f
    private var muted: Boolean = false

    override fun getVolume(): Float = volume

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun isMuted(): Boolean = muted

    override fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    override fun release() { }

    override fun observeAudio(
        onLevel: (Float, Float) -> Unit,
        onVolume: (Float) -> Unit,
        onMuted: (Boolean) -> Unit
    ): () -> Unit {
        // No callback is ever registered, so the returned unsubscribe function has nothing to
        // undo.
        return { }
    }
}
