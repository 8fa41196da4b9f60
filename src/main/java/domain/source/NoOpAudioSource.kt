package domain.source

object NoOpAudioSource : AudioSource {
    override var volume: Float = 0f
    override var muted: Boolean = false

    override fun release() { }

    override fun observeAudio(
        onLevel: (Float, Float) -> Unit,
        onVolume: (Float) -> Unit,
        onMuted: (Boolean) -> Unit
    ): () -> Unit {
        // The returned unsubscribe function does nothing, since no observers were ever registered.
        return { }
    }
}
