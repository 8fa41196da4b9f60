package media

/**
 * A chunk of 16-bit PCM audio (or any raw media bytes): the valid data is buffer[offset, offset + size).
 * The buffer is not copied, so a producer that reuses its array expects the consumer to use the
 * bytes before the next frame.
 */
class Frame(
    val buffer: ByteArray,
    val offset: Int,
    val size: Int,
    val timestampUs: Long = 0
)
