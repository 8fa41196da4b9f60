/*
 * An immutable value holding a video stream's width, height, bitrate and frame rate, compared by
 * value.
 */
package domain.streaming

data class VideoStreamDescriptor(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val frameRate: Double
)
