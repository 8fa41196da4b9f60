/*
 * Holds one stream packet in a ByteBuffer, and provides static parsers for the fixed-size config
 * message and the per-packet header. parseConfig turns a 6-byte message into a header version (2
 * for 0xec, 1 for 0xeb) and a size. parseHeader takes such a version and reads a 5- or 13-byte
 * header into type, frame size and, for version 2, a time offset. Frames built from a size take
 * their buffer from BufferPool, while frames wrapped around an existing buffer get no pool.
 */
package domain.streaming.source.remotecamera.codec

import frame.BaseFrame
import pool.BufferPool
import java.math.BigInteger
import java.nio.ByteBuffer

class AVFrame : BaseFrame {

    companion object {

        /**
         * Parse a header from the current frame;
         */
        fun parseHeader(data: ByteArray, headerVersion: Int): Triple<FrameType, Int, Long> {
            // Version 2 adds an 8-byte time offset after the 1-byte type and 4-byte size, and any
            // other version gets the 5-byte layout.
            val headerByteSize = if (headerVersion == 2) {
                13
            } else {
                5
            }
            // A bad header yields UNKNOWN with zeros instead of null, so callers must check the
            // type.
            if (data.size != headerByteSize) {
                return Triple(FrameType.UNKNOWN, 0, 0L)
            }

            val frameTypeRaw = data[0]
            val frameType = FrameType.fromValue(frameTypeRaw)
            if (frameType == FrameType.UNKNOWN) {
                return Triple(FrameType.UNKNOWN, 0, 0L)
            }
            val byteBuffer = data.sliceArray(1..4)
            // BigInteger reads the bytes as big-endian two's complement, so a set top bit gives a
            // negative size, which is rejected below; for example, 00 00 01 00 gives 256.
            val bigInteger = BigInteger(byteBuffer)
            val frameSize = bigInteger.toInt()
            if (frameSize < 0) {
                return Triple(FrameType.UNKNOWN, 0, 0L)
            }

            var timeOffset = 0L
            if (headerVersion == 2) {
                // Bytes 5..12 are read as a signed big-endian long, and version 1 leaves the
                // offset at 0.
                timeOffset = BigInteger(data.sliceArray(5..12)).toLong()
            }

            return Triple(frameType, frameSize, timeOffset)
        }

        /**
         * Parse a config message into the header version and the frame size;
         */
        fun parseConfig(data: ByteArray): Pair<Int, Int>? {
            if (data.size != 6) {
                return null
            }

            // Both checks must pass: the first byte must be one of the two markers, and the last
            // byte must be zero.
            if (data[0] != 0xeb.toByte() && data[0] != 0xec.toByte())
                return null

            if (data[5].toInt() != 0x00)
                return null

            val headerVersion = if (data[0] == 0xec.toByte()) 2 else 1

            val byteBuffer = data.sliceArray(1..4)
            val bigInteger = BigInteger(byteBuffer)
            val frameSize = bigInteger.toInt()
            if (frameSize < 0)
                return null

            return Pair(headerVersion, frameSize)
        }
    }

    val type: AVFrame.FrameType
    val sequence: Int
    var timestamp: Long

    constructor(type: AVFrame.FrameType, size: Int, sequence: Int, timestamp: Long)
        : super(BufferPool.instance.allocate(size), BufferPool.instance) {
        this.type = type
        this.sequence = sequence
        this.timestamp = timestamp
    }

    /**
     * Wrapped buffers get no pool, sequence 1 and timestamp 0.
     */
    constructor(type: AVFrame.FrameType, buffer: ByteBuffer) : super(buffer, null) {
        this.type = type
        this.sequence = 1
        this.timestamp = 0
    }

    enum class FrameType(val value: Byte) {
        UNKNOWN(0x00),
        METADATA(0x01),
        VIDEO_SPS_PACKET(0x02),
        VIDEO_PPS_PACKET(0x03),
        VIDEO_FRAME_PACKET(0x04),
        VIDEO_KEYFRAME_PACKET(0x05),
        AUDIO_PACKET(0x06);

        companion object {
            /**
             * Any byte with no matching entry maps to UNKNOWN, the same as 0x00.
             */
            fun fromValue(value: Byte): FrameType = values().find { it.value == value } ?: UNKNOWN
        }
    }
}
