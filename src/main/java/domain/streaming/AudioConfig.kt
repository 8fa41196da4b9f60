package domain.streaming

/**
 * The stream's audio as announced in its metadata: AAC at [bitrate] bits per second, from the
 * mixer's 48 kHz 16-bit stereo PCM.
 */
data class AudioConfig(
    val bitrate: Int,
    val sampleRate: Int = 48000,
    val sampleSize: Int = 16,
    val stereo: Boolean = true
)
