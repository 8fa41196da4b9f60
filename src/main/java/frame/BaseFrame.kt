package frame

import pool.BufferPool
import java.nio.ByteBuffer

/**
 * A reference-counted buffer. It starts with one reference; each holder that keeps the frame adds
 * one to refCount and calls release() when done. The last release gives the buffer back to its
 * pool (if it came from one).
 */
open class BaseFrame(buffer: ByteBuffer?, private val pool: BufferPool?) {

    var buffer: ByteBuffer? = buffer
        private set

    /** The same buffer as [buffer]. */
    val data: ByteBuffer? get() = buffer

    /** The same buffer as [buffer]. */
    val payload: ByteBuffer? get() = buffer

    @Volatile
    var refCount: Int = 1

    fun release() {
        val recycled = synchronized(this) {
            // A second release of a finished frame does nothing, so the buffer is never returned
            // twice.
            if (refCount <= 0) return
            refCount--
            if (refCount > 0) return
            buffer.also { buffer = null }
        }
        // The pool is called outside the lock; afterwards buffer, data and payload read null.
        if (recycled != null) pool?.release(recycled)
    }

    fun close() = release()
}
