/*
 * Represents one audio source feeding a MixerSink under an id made for this instance. Volume and
 * mute work by setting that id's mixer volume and then notifying listener lists. Frames always
 * reach the mixer. Level readings come from a LevelMeter whose results are posted to the main
 * thread.
 */
package domain.streaming.source.audio

import android.os.Handler
import android.os.Looper
import media.Frame

class AudioHelperImpl(
    private val mixer: MixerSink, rawName: String
) : AudioOutput {
    /**
     * The hash code is appended so that instances created with the same rawName get separate mixer
     * entries.
     */
    val id: String = rawName + "-" + this.hashCode()
    private var muted = false
    private var volume = 1.0f

    private val mainHandler = Handler(Looper.getMainLooper())
    private val levelMeter = LevelMeter(20, ::postCallback, ::volume)

    var levelListeners: List<(Float, Float) -> Unit> = listOf()
    var volumeListeners: List<(Float) -> Unit> = listOf()
    var muteListeners: List<(Boolean) -> Unit> = listOf()

    /**
     * Posting moves delivery of level readings onto the main looper thread.
     */
    private fun postCallback(level: Float, peakLevel: Float) {
        mainHandler.post(LevelNotifier(this, level, peakLevel))
    }

    override fun configure(sampleRate: Int, channels: Int) {
        mixer.addSource(id, sampleRate, channels)
    }

    override fun isMuted(): Boolean {
        return this.muted
    }

    override fun getVolume(): Float {
        return this.volume
    }

    /**
     * Returns an unsubscribe function that removes exactly the callbacks added here; a null
     * argument skips that kind of callback.
     */
    override fun observeAudio(
        levels: ((Float, Float) -> Unit)?,
        volume: ((Float) -> Unit)?,
        mute: ((Boolean) -> Unit)?
    ): () -> Unit {
        levels?.let {
            levelListeners += it
        }
        volume?.let {
            volumeListeners += it
        }
        mute?.let {
            muteListeners += it
        }
        // New observers get the current volume and mute state at once, on the caller's thread.
        volume?.let { it(this.volume) }
        mute?.let { it(muted) }
        return {
            levels?.let {
                levelListeners -= it
            }
            volume?.let {
                volumeListeners -= it
            }
            mute?.let {
                muteListeners -= it
            }
        }
    }

    override fun setVolume(value: Float) {
        // Repeating the current value does nothing. While muted, the new volume is only stored,
        // and setMuted(false) later applies it.
        if (value != volume) {
            volume = value
            if (!muted) {
                mixer.setVolume(id, volume)
            }
            volumeListeners.forEach { it(volume) }
        }
    }

    override fun setMuted(value: Boolean) {
        if (value != muted) {
            muted = value
            // Muting sets the mixer gain to 0 instead of removing the source, so the stored volume
            // survives.
            if (muted) {
                mixer.setVolume(id, 0f)
                levelMeter.callback(0f, 0f)
            } else {
                mixer.setVolume(id, volume)
            }
            muteListeners.forEach { it(muted) }
            // Called directly on the caller's thread so meters drop to zero, unlike the posted
            // readings.
            levelListeners.forEach { it(0f, 0f) }
        }
    }

    override fun processFrame(frame: Frame) {
        // Fed even when muted; silence then comes from the mixer gain of 0.
        mixer.feed(id, frame.buffer, frame.size)

        if (!muted) {
            // Levels are measured only when someone listens, which saves work on every frame.
            if (levelListeners.isNotEmpty()) {
                levelMeter.measure(frame.buffer, frame.offset, frame.size)
            }
        } else {
            if (levelListeners.isNotEmpty()) {
                levelMeter.callback(0f, 0f)
            }
        }
    }

    override fun onStart() {
        // Clears the meters when the source starts, posted to the main thread.
        mainHandler.post { levelListeners.forEach { it(0f, 0f) } }
    }

    override fun release() {
        mixer.release(id)
    }
}
