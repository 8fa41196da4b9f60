package domain.streaming.source.audio

/**
 * Stops the source mixer's thread and the microphone (if it was opened). The system is not used
 * afterwards.
 */
fun AudioSystem.destroy() {
    // Cleared before the handler stops, so a tick already queued returns at once.
    mixer.active = false
    mixer.mixerHandler.stop()
    // Keeps the release from opening a microphone that was never used.
    if (localMicrophone.isInitialized()) {
        localMicrophone.value.release()
    }
}
