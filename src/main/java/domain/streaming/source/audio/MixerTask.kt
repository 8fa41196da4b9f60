package domain.streaming.source.audio

import media.Frame

/**
 * One tick of the source mixer: takes one mixed buffer (bufferMillis of audio) and passes it on
 * when it holds samples.
 */
class MixerTask(private val owner: SourceAudioMixer) : Runnable {
    override fun run() {
        // Once inactive, a tick already queued takes no mix.
        if (!owner.active) return
        val mix = owner.mixer.mix()
        // An empty mix is not passed on.
        if (mix.size > 0) {
            owner.callback.processFrame(Frame(buffer = mix.buffer, offset = 0, size = mix.size))
        }
    }
}
