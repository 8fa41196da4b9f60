/*
 * Plays frames on the device through a streaming AudioTrack set to 48 kHz stereo 16-bit PCM. The
 * track starts playing as soon as it is built. Muting sets its volume to 0 rather than stopping
 * it, so writes go on while muted. Mute listeners hear each change, and each one gets the current
 * state when it subscribes.
 */
package domain.streaming.source.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import domain.source.MuteControl
import media.Frame

class PlayoutAudioSink : AudioSink, MuteControl {
    private var muteListeners: List<(Boolean) -> Unit> = listOf()
    /**
     * The sink starts muted, so nothing is heard until setMuted(false) is called.
     */
    private var muted = true
    private val track: AudioTrack = run {
        val sampleRate = 48000
        val channelConfig = AudioFormat.CHANNEL_OUT_STEREO
        // The smallest buffer the platform allows for this format is also used as the track's
        // buffer size.
        val minBufSize = AudioTrack.getMinBufferSize(
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT
        )
        val track = AudioTrack.Builder().setTransferMode(AudioTrack.MODE_STREAM).setAudioAttributes(
            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .setUsage(AudioAttributes.USAGE_MEDIA).build()
        ).setBufferSizeInBytes(minBufSize).setAudioFormat(
            AudioFormat.Builder().setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channelConfig).build()
        ).build()
        track.play()
        // The track is playing at zero volume before any frames arrive.
        track.setVolume(if (muted) 0.0f else 1.0f)
        track
    }

    override fun setMuted(value: Boolean) {
        // Repeating the current value neither changes the track nor notifies listeners.
        if (value != muted) {
            muted = value
            track.setVolume(if (muted) 0.0f else 1.0f)
            muteListeners.forEach { it(muted) }
        }
    }

    override fun isMuted(): Boolean {
        return this.muted
    }

    override fun write(frame: Frame) {
        // Writes frame.size units from the start of the buffer.
        track.write(frame.buffer, 0, frame.size)
    }

    override fun observeMute(mute: (Boolean) -> Unit): () -> Unit {
        // The returned function removes this same callback reference, and the callback gets the
        // current state straight away.
        muteListeners += mute
        mute(muted)
        return {
            muteListeners -= mute
        }
    }
}
