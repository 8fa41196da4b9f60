package domain.streaming

/**
 * Where an external camera connects when the backend gives no port: the studio listens on the
 * first free port of the same list.
 */
object ServerConfig {
    /**
     * Exposed to Java as a static field. It is read once, when ServerConfig is first loaded.
     */
    @JvmField
    val ports: List<Int> = StreamingComponents.ports
}
