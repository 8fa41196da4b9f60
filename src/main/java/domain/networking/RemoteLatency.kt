package domain.networking

/**
 * How long the studio buffers frames of an external camera before showing them; value is what a
 * project stores as its external latency.
 */
enum class RemoteLatency(val value: Int) {
    LOW(0),
    MEDIUM(1),
    HIGH(2)
}
