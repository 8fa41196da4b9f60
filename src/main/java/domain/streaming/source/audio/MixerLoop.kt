/*
 * Loop body that keeps pulling mixes from its owner's mixer while the owner is active. It wraps
 * each non-empty mix as a frame at offset 0 and passes it to the owner's callback.
 */
package domain.streaming.source.audio

import com.github.piasy.audio_mixer.AudioBuffer
import media.Frame

class MixerLoop(owner: MultiSourceMixer) : () -> Unit {
    private val myOwner = owner;

    override fun invoke() {
        while (myOwner.active) {
            val mix: AudioBuffer = myOwner.mixer.mix()
            // Empty mixes are dropped, so the callback never gets a zero-size frame.
            if (mix.size > 0) {
                myOwner.callback.processFrame(
                    Frame(
                        buffer = mix.buffer,
                        offset = 0,
                        size = mix.size
                    )
                )
            }
        }
    }
}
