package domain.streaming.source.video.codec

import java.io.IOException

/**
 * Failures of reading a media file's tracks.
 */
object MediaInfoExtractor {
    /** The file has no video track. */
    class NoVideoException : IOException("The file has no video track")
}
