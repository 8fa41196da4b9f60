/*
 * Holds a streaming project's settings, layers and sources, and derives encoder parameters from
 * quality and orientation when constructed. The init block fills bitrate, frame rate and frame
 * size once. These are body properties rather than constructor parameters, so copy() recomputes
 * them and equals, hashCode and toString ignore them.
 */
package domain.model

import java.io.Serializable

data class ProjectInfo(
    val id: String,
    val name: String,
    val orientation: Orientation,
    val quality: Quality,
    val target: StreamingTarget.RemoteTarget,
    val localRecord: StreamingTarget.LocalRecord?,
    val remoteRecord: Boolean,
    val externalLatency: Int,
    val createdAt : Long,
    val lastAired : Long? = null,
    val lastOpened : Long? = null,
    val videoTransition : Transition.TransitionType.EnterType? = null,
    val isDemoProject : Boolean = false,
    val layers: List<LayerInfo> = emptyList(),
    val sources: List<SourceInfo> = emptyList(),
): Serializable {
    enum class Orientation {
        Landscape,
        Portrait
    }
    enum class Quality {
        Low,
        Medium,
        High
    }

    companion object {
        /**
         * Returns the video bitrate as a kilo figure times 1000, so High gives 4,096,000 and Low
         * 1,536,000.
         */
        fun bitrateFor(quality: Quality): Int =
            when (quality) {
                Quality.High -> 4096 * 1000
                Quality.Medium -> 2816 * 1000
                Quality.Low -> 1536 * 1000
            }

        // Exhaustive check only; every quality is accepted.
        fun validateQuality(quality: Quality) =
            when(quality) {
                Quality.High -> {}
                Quality.Medium -> {}
                Quality.Low -> {}
            }
    }

    val videoBitrate: Int
    val audioBitrate: Int
    val fps: Int
    val videoWidth: Int
    val videoHeight: Int

    init {
        // Landscape dimensions for each quality; portrait is obtained by swapping them below.
        val baseSize: Pair<Int, Int> = when (quality) {
            Quality.High -> 1920 to 1080
            Quality.Medium -> 1280 to 720
            Quality.Low -> 720 to 405
        }
        videoBitrate = bitrateFor(quality)
        validateQuality(quality)

        audioBitrate = 131_072

        // Low drops to 25 frames per second; the other qualities use 30.
        fps = when (quality) {
            Quality.High -> 30
            Quality.Medium -> 30
            Quality.Low -> 25
        }

        // Portrait swaps width and height, so Medium portrait yields 720 wide by 1280 high.
        val (width, height) = when (orientation) {
            Orientation.Landscape -> baseSize
            Orientation.Portrait -> baseSize.second to baseSize.first
        }

        videoWidth = width
        videoHeight = height
    }
}
