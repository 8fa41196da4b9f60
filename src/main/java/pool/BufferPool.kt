package pool

import java.nio.ByteBuffer
import java.util.ArrayDeque

/**
 * Recycles ByteBuffers by capacity. Buffers handed out have position 0 and limit equal to the
 * requested size; direct pools hand out direct buffers (as native writers need), others heap
 * buffers with an accessible array.
 */
class BufferPool(val direct: Boolean) {

    private val free = HashMap<Int, ArrayDeque<ByteBuffer>>()

    fun allocate(size: Int): ByteBuffer {
        val capacity = bucket(size)
        // The lock covers only the map. A new buffer is allocated outside it when the bucket is
        // empty.
        val buffer = synchronized(free) { free[capacity]?.pollFirst() }
            ?: if (direct) ByteBuffer.allocateDirect(capacity) else ByteBuffer.allocate(capacity)
        // A recycled buffer keeps its old bytes. clear only resets position and limit, and the
        // limit is then cut to the requested size.
        buffer.clear()
        buffer.limit(size)
        return buffer
    }

    fun acquire(size: Int): ByteBuffer = allocate(size)

    fun obtain(size: Int): ByteBuffer = allocate(size)

    /**
     * Takes a buffer back; buffers that did not come from a pool of this kind are dropped.
     */
    fun release(buffer: ByteBuffer) {
        // Only buffers of this pool's kind whose capacity is a bucket size are kept.
        if (buffer.isDirect != direct || buffer.capacity() != bucket(buffer.capacity())) return
        synchronized(free) {
            val list = free.getOrPut(buffer.capacity()) { ArrayDeque() }
            // At most 32 buffers are kept per capacity; further ones are dropped.
            if (list.size < MAX_PER_BUCKET) list.addLast(buffer)
        }
    }

    private fun bucket(size: Int): Int {
        var capacity = MIN_CAPACITY
        // Smallest power of two from 64 that holds size: 0 gives 64, 100 gives 128, 4096 gives
        // 4096.
        while (capacity < size) capacity = capacity shl 1
        return capacity
    }

    companion object {
        private const val MIN_CAPACITY = 64
        private const val MAX_PER_BUCKET = 32

        /**
         * The process-wide pool. It holds heap buffers: the remote-camera framing reads and writes
         * frames through their arrays.
         */
        @JvmStatic
        var instance: BufferPool = BufferPool(direct = false)
    }
}
