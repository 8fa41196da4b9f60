package domain.streaming.source.audio

import media.Frame

/**
 * The end of the studio mix that feeds the stream: frames go to [listener] (the AAC encoder while
 * a stream or recording runs) and are dropped otherwise.
 */
class RtmpAudioSink : AudioSink {
    @Volatile
    var listener: AudioSink? = null

    override fun write(frame: Frame) {
        // listener is read once, so clearing it concurrently leaves either this call or none.
        listener?.write(frame)
    }
}
