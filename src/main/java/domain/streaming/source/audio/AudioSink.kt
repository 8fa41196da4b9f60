package domain.streaming.source.audio

import media.Frame

/**
 * Takes mixed 16-bit PCM frames (48 kHz stereo in the studio).
 */
interface AudioSink {
    /**
     * The only operation. Sinks chain by forwarding write, as MixerInput and RtmpAudioSink do.
     */
    fun write(frame: Frame)
}
