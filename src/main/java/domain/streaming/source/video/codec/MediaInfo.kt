package domain.streaming.source.video.codec

import android.media.MediaFormat

/**
 * The tracks of a media file the decoder plays: its video track, its audio track if it has one
 * the decoder can use, and the duration in microseconds.
 */
data class MediaInfo(
    val videoInfo: VideoInfo,
    val audioInfo: AudioInfo?,
    val durationUs: Long
) {
    /**
     * Returns the whole VideoInfo, not a MediaFormat; the format itself is videoInfo.format.
     */
    fun videoFormat(): VideoInfo = videoInfo
}

/** The selected video track; trackIndex -1 while none was found. Rotation in degrees. */
data class VideoInfo(
    val format: MediaFormat? = null,
    val trackIndex: Int = -1,
    val mime: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val rotation: Int = 0
) {
    /**
     * Method-style getters for callers that use them; they return the constructor values
     * unchanged.
     */
    fun width(): Int = width
    fun height(): Int = height
    fun rotation(): Int = rotation
}

/**
 * The selected audio track; trackIndex -1 while none was found. frameBuffer receives decoded PCM
 * (2048 bytes per channel).
 */
data class AudioInfo(
    val format: MediaFormat? = null,
    val mime: String? = null,
    val trackIndex: Int = -1,
    val isStereo: Boolean = false,
    val channelCount: Int = 0,
    val sampleRate: Int = 0,
    val frameBuffer: ByteArray? = null
) {
    /**
     * Same as the properties; channelCount and isStereo are separate values and are not checked
     * against each other.
     */
    fun sampleRate(): Int = sampleRate
    fun channelCount(): Int = channelCount
}
