package domain.codec

import domain.model.ProjectInfo

/**
 * The encoders of one stream or recording: H.264 from a surface and AAC from the mix. Handlers
 * may be set after configuring; output before that is dropped.
 */
class EncoderSession {
    var videoHandler: VideoEncoderEventHandler? = null
    var audioHandler: AudioEncoderEventHandler? = null

    var videoCodec: H264Encoder? = null
        private set
    var audioCodec: AacEncoder? = null
        private set

    val videoEnabled: Boolean get() = videoCodec != null
    val audioEnabled: Boolean get() = audioCodec != null

    /**
     * Width and height are the picture as sent (already turned for the project's orientation).
     * False when the device has no encoder for this size.
     */
    fun configureVideo(width: Int, height: Int, fps: Int, bitrate: Int, orientation: ProjectInfo.Orientation): Boolean {
        videoCodec?.release()
        videoCodec = try {
            H264Encoder(width, height, fps, bitrate) { videoHandler }
        } catch (e: Exception) {
            null
        }
        return videoCodec != null
    }

    /**
     * [maxInputSize] is the largest PCM chunk written at once, in bytes.
     */
    fun configureAudio(bitrate: Int, maxInputSize: Int): Boolean {
        audioCodec?.release()
        audioCodec = try {
            AacEncoder(bitrate, maxInputSize) { audioHandler }
        } catch (e: Exception) {
            null
        }
        return audioCodec != null
    }

    fun setVideoBitrate(bitrate: Int) {
        videoCodec?.setBitrate(bitrate)
    }

    fun release() {
        videoCodec?.release()
        videoCodec = null
        audioCodec?.release()
        audioCodec = null
    }
}
