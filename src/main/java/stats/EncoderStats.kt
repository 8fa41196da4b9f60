package stats

/**
 * What an encoder tells about its progress: the presentation time of its last output sample, in
 * microseconds (-1 before the first one).
 */
interface EncoderStats {
    /**
     * Check for -1 to know whether any sample came out yet.
     */
    val lastTimestampUs: Long
}
