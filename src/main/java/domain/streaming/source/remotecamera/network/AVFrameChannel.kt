/*
 * Carries batches of AVFrame objects over one socket in both directions. send puts a batch in a
 * bounded queue. start launches a writer thread that drains the queue, packs each batch into one
 * pooled buffer (a 6-byte batch header, then a header and body per frame) and writes it to the
 * socket. start then reads on the calling thread, parsing the same layout back into frame lists
 * handed to onPayload, so it does not return while running stays set.
 */
package domain.streaming.source.remotecamera.network

import pool.BufferPool
import domain.streaming.source.remotecamera.codec.AVFrame
import frame.BaseFrame
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import kotlin.concurrent.thread

class AVFrameChannel(
    id: Int,
    socket: Socket,
    bufferCapacity: Int
) : Channel<List<AVFrame>>(id, socket) {

    /**
     * Running total of socket bytes written by the writer thread; start resets it to zero.
     */
    private var bytesWritten: Long = 0

    private val input = DataInputStream(socket.getInputStream())
    private val output = socket.getOutputStream()
    /**
     * Holds the 6-byte batch header: marker byte, 4-byte payload length and one zero byte,
     * matching what the writer loop emits.
     */
    private val headerBuffer = ByteArray(6)
    /**
     * Reused for 5-byte frame headers; the 13-byte timestamped headers get a fresh array for each
     * frame.
     */
    private val frameHeaderBuffer = ByteArray(5)

    /**
     * Bounded by bufferCapacity; send drops a batch rather than block when no slot is free.
     */
    private val frameQueue = ArrayBlockingQueue<List<AVFrame>>(bufferCapacity)

    override fun start() {
        // Returns at once if already running, so a repeated call starts no second writer thread.
        if (running) return

        running = true
        bytesWritten = 0

        thread {
            while (running) {
                // This poll does not block; an empty queue costs a 5 ms sleep, so a new batch can
                // wait about that long before it is sent.
                val frames: List<AVFrame>? = frameQueue.poll()
                if (frames == null) {
                    Thread.sleep(5)
                    continue
                }

                // The sequence of the first frame that has data picks the header layout for the
                // whole batch; 1 is used if no frame has data.
                var keyFrameId = 1
                for (frame in frames) {
                    if (frame.data != null) {
                        keyFrameId = frame.sequence
                        break
                    }
                }

                // Version 2 frame headers additionally carry an 8-byte timestamp.
                val frameHeaderSize = if (keyFrameId == 2) 13 else 5
                // Example: data limits 100 and 50 with 5-byte headers give 105 + 55 = 160, so the
                // buffer below takes 166 bytes; with 13-byte headers the values are 176 and 182.
                var payloadLength = 0
                for (frame in frames) {
                    val data = frame.data
                    if (data != null) {
                        payloadLength += data.limit() + frameHeaderSize
                    }
                }

                // The shared pool is created on first use.
                if (BufferPool.instance == null) {
                    BufferPool.instance = BufferPool(false)
                }
                val pool = BufferPool.instance!!
                val buffer = pool.acquire(6 + payloadLength)
                // The marker byte distinguishes the layouts: 0xEC for the timestamped one, 0xEB
                // otherwise.
                buffer.put((if (keyFrameId == 2) 0xEC else 0xEB).toByte())
                buffer.putInt(payloadLength)
                buffer.put(0x00.toByte())

                for (frame in frames) {
                    val data = frame.data
                    if (data != null) {
                        buffer.put(frame.type.value)
                        buffer.putInt(data.limit())
                        if (keyFrameId == 2) {
                            buffer.putLong(frame.timestamp)
                        }
                        // Rewind so the whole frame body, from position 0 up to its limit, is
                        // copied.
                        data.rewind()
                        buffer.put(data)
                    }
                }
                buffer.rewind()

                val frame = BaseFrame(buffer, pool)

                val nioBuffer: ByteBuffer? = frame.data
                if (nioBuffer == null) {
                    // A missing buffer ends the writer thread, while the reader loop below keeps
                    // going.
                    break
                }
                try {
                    val length = nioBuffer.limit()
                    // Writes from the backing array at offset 0, so the pooled buffer must be
                    // array-backed with its content starting at index 0.
                    val bytes = frame.data!!.array()
                    output.write(bytes, 0, length)
                    bytesWritten += length
                } catch (e: IOException) {
                    // A write failure clears running, so both loops exit at their next check, and
                    // finally still returns the pooled buffer.
                    running = false
                    close()
                } finally {
                    frame.release()
                }

                // Balances the refCount increment that send made for each frame of this batch.
                for (packet in frames) {
                    packet.release()
                }
            }
        }

        while (running) {
            try {
                // Blocks until a full 6-byte batch header arrives.
                input.readFully(headerBuffer)

                val headerResult = AVFrame.parseConfig(headerBuffer)
                if (headerResult == null) {
                    // An unparsable header is dropped, and the next 6 bytes are read as a new
                    // header.
                    continue
                }

                val keyFrameId = headerResult.first
                val totalPayloadLength = headerResult.second
                val frames: MutableList<AVFrame> = mutableListOf<AVFrame>()
                var bytesRead = 0

                // Frame headers are 5 bytes, or 13 with the version 2 timestamp.
                while (bytesRead < totalPayloadLength) {
                    val frameHeaderBuffer = if (keyFrameId == 2) ByteArray(13) else frameHeaderBuffer; input.readFully(frameHeaderBuffer)
                    bytesRead += frameHeaderBuffer.size

                    val result = AVFrame.parseHeader(frameHeaderBuffer, keyFrameId)
                    val type = result.first
                    val length = result.second
                    val timestamp = result.third

                    if (type == AVFrame.FrameType.UNKNOWN) {
                        continue
                    }

                    // Rejects a length that is negative or larger than what the batch header
                    // leaves, so readFully cannot run into the next batch; the IOException is
                    // caught below.
                    if (length < 0 || length > totalPayloadLength - bytesRead) {
                        throw IOException("Frame length $length exceeds remaining payload")
                    }

                    val frame = AVFrame(type, length, keyFrameId, timestamp)
                    val buffer = frame.data!!
                    // The body is read straight into the backing array of the frame's buffer.
                    input.readFully(buffer.array(), 0, length)
                    buffer.rewind()
                    bytesRead += length
                    frames.add(frame)
                }

                // A batch that yields no frames, such as one whose entries are all UNKNOWN or
                // whose payload length is 0, is not delivered.
                if (frames.isNotEmpty()) {
                    if (onPayload != null) {
                        onPayload!!(id, frames)
                    }
                }
            } catch (ex: Exception) {
                // Any read or parse failure, including end of stream, closes the channel; the loop
                // then goes on only while running stays set.
                close()
            }
        }
    }

    override fun send(payload: List<AVFrame>) {
        // A full queue drops the batch silently. Otherwise each frame's refCount is raised under
        // its own lock before the batch is queued, so the caller can release its own reference
        // right after this call.
        if (frameQueue.remainingCapacity() >= 1) {
            for (frame in payload) {
                synchronized(frame) { frame.refCount++ }
            }
            frameQueue.add(payload)
        }

    }

    override fun queueSize(): Int {
        return frameQueue.size
    }

    override fun bytesWritten(): Long {
        return bytesWritten
    }
}
