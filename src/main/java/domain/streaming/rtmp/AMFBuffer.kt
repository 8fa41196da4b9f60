/*
 * Builds FLV-style tags in a direct ByteBuffer. Callers write an 11-byte tag header and call
 * mark() where the body starts. They append the body with the big-endian put helpers and AMF0
 * encoders, then call finish(). finish() patches the body length into bytes 1 to 3, appends a
 * 4-byte trailer and rewinds, so the bytes from 0 to limit are what gets sent. The finalized flag
 * switches size() and toHex() from the write position to that limit.
 */
package domain.streaming.rtmp

import frame.BaseFrame
import java.nio.ByteBuffer
import pool.BufferPool

class AMFBuffer {
    enum class PacketType(private val value: Byte) {
        Audio(8),
        Video(9),
        Info(18);

        fun getValue(): Byte = value
    }

    enum class DataType(private val value: Byte) {
        Number(0),
        Boolean(1),
        String(2),
        Object(3),
        MovieClip(4),
        Null(5),
        Undefined(6),
        Reference(7),
        ECMAArray(8),
        ObjectEnd(9),
        StrictArray(10),
        Date(11),
        LongString(12),
        Unsupported(13),
        RecordSet(14),
        XMLDoc(15),
        TypedObject(16),
        AVMPlus(17),
        Invalid(-1);

        fun getValue(): Byte = value
    }

    constructor() {
        // Uses a 576-byte buffer with no pool, so the header, body and trailer of every tag built
        // this way must fit in it, or ByteBuffer.put throws BufferOverflowException.
        val directBuffer = ByteBuffer.allocateDirect(576)
        holder = BaseFrame(directBuffer, null)
    }

    constructor(frame: BaseFrame) {
        // Only direct buffers are accepted, but this check runs only when JVM assertions are
        // enabled.
        assert(frame.buffer != null && frame.buffer!!.isDirect)
        holder = frame
    }

    var finalized: kotlin.Boolean = false
    /**
     * Offset where the tag body begins; finish() measures the body length from here.
     */
    var mark: Int = 0
    fun close() {
        holder.close()
    }

    val holder: BaseFrame

    fun size(): Int {
        val buffer = holder.buffer!!
        return if (finalized) buffer.limit() else buffer.position()
    }

    fun finish(): AMFBuffer {
        val buffer = holder.buffer!!
        // Example: a header marked at 11 and a position of 30 give dataSize 19. The trailer then
        // holds 29, and the limit becomes 34.
        val dataSize = buffer.position() - mark
        // Add metadata size
        putInt(buffer.position() - 1)
        // Prepare for updating data size
        val position = buffer.position()
        // Offset 1 skips the type byte, so the three-byte length overwrites the zero placeholder
        // the header wrote there.
        buffer.position(1)
        // Update data size
        putMedium(dataSize)
        // Update limit
        buffer.limit(position)
        // Update position
        buffer.position(0)
        finalized = true
        return this
    }

    fun putBuffer(srcBuffer: ByteBuffer): AMFBuffer {
        val srcPosition = srcBuffer.position()
        holder.buffer!!.put(srcBuffer)
        // Restores the source's position so the same source buffer can be copied again later.
        srcBuffer.position(srcPosition)
        return this
    }

    fun put(b: Byte, size: Int): AMFBuffer = putRepeated(b, size)

    fun putRepeated(b: Byte, size: Int): AMFBuffer {
        val buffer = holder.buffer!!
        repeat(size) {
            buffer.put(b)
        }
        return this
    }

    fun putShort(s: Int): AMFBuffer {
        val buffer = holder.buffer!!
        buffer
            .put((s shr 8).toByte())
            .put((s and 0xff).toByte())
        return this
    }

    fun putMedium(s: Int): AMFBuffer {
        val buffer = holder.buffer!!
        buffer
            .put((s shr 16).toByte())
            .put((s shr 8).toByte())
            .put((s and 0xff).toByte())
        return this
    }

    fun putInt(s: Int): AMFBuffer {
        val buffer = holder.buffer!!
        buffer
            .put((s shr 24).toByte())
            .put((s shr 16).toByte())
            .put((s shr 8).toByte())
            .put((s and 0xff).toByte())
        return this
    }

    /**
     * Writes a two-byte length and the UTF-8 bytes with no type marker, the AMF0 form for property
     * names. It returns Unit, so chains call it through apply.
     */
    fun putShortString(s: String) {
        val bytes = s.encodeToByteArray()
        putShort(bytes.size)
        holder.buffer!!.put(bytes)
    }

    fun putNumber(name: String, value: Double): AMFBuffer {
        val buffer = holder.buffer!!
        putShortString(name)
        buffer
            .put(DataType.Number.getValue())
            .putDouble(value)
        return this
    }

    fun putString(value: String): AMFBuffer {
        val buffer = holder.buffer!!
        val bytes = value.encodeToByteArray()
        // Up to 65535 bytes use the String marker and a two-byte length; 70000 bytes, for example,
        // switch to LongString with a four-byte length.
        if (bytes.size < 0x10000) {
            putRepeated(DataType.String.getValue(), 1)
            putShort(bytes.size)
        } else {
            putRepeated(DataType.LongString.getValue(), 1)
            putInt(bytes.size)
        }
        buffer.put(bytes)
        return this
    }


    // Formatting methods
    fun toHex(): String {
        val buffer = holder.buffer!!
        val position = buffer.position()
        // Dumps from index 0 to the end of the written data, then restores the position.
        val limit = if (finalized) buffer.limit() else buffer.position()
        buffer.rewind()
        val result = buildString {
            while (buffer.position() < limit) {
                append("%02X".format(buffer.get()))
            }
        }
        buffer.position(position)
        return result
    }

    fun mark(): AMFBuffer {
        mark = size()
        return this
    }

    companion object Factory {
        fun createAudioPacket(size: Int, timestamp: Int, isHeader: Boolean): AMFBuffer {
            // Creates and stores a shared direct BufferPool on first use. The extra 17 bytes cover
            // the 11-byte header, the two audio header bytes and the 4-byte trailer, so size
            // counts only the payload after them.
            val buffer = (BufferPool.instance
                ?: BufferPool(direct = true).also { BufferPool.instance = it })
                .allocate(size + 17)

            val packet = AMFBuffer(BaseFrame(buffer, BufferPool.instance
                ?: BufferPool(direct = true).also { BufferPool.instance = it }))

            packet
                .putRepeated(PacketType.Audio.getValue(), 1)
                .putMedium(0)
                .putMedium(timestamp)
                .putRepeated(((timestamp shr 24) and 0x7F).toByte(), 1)
                .putRepeated(0, 3)
                .mark()
                .putRepeated(0xAF.toByte(), 1)
                .putRepeated((if (isHeader) 0x00 else 0x01).toByte(), 1)

            return packet
        }
    }

}
