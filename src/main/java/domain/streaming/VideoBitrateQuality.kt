package domain.streaming

/**
 * Coarse quality of a video stream, from the current bitrate's place between the adaptive minimum
 * (0.0) and maximum (1.0). None means no frames arrive. value is the number sent on the wire.
 */
enum class VideoBitrateQuality(val value: Int) {
    None(0),
    Low(1),
    Medium(2),
    Normal(3);

    companion object {
        @JvmStatic
        fun fromRatio(ratio: Double): VideoBitrateQuality = when {
            // Every comparison with NaN is false, so without this check NaN would fall through to
            // Low.
            ratio.isNaN() -> Normal
            // For example, 0.5 gives Medium and 0.2 gives Low. fromRatio never returns None.
            ratio >= 0.66 -> Normal
            ratio >= 0.33 -> Medium
            else -> Low
        }

        @JvmStatic
        fun create(ratio: Double): VideoBitrateQuality = fromRatio(ratio)
    }
}
