/*
 * Publishes one RTMP stream through NativeRTMP. connect() configures the native client on the
 * calling thread, then starts a thread that connects, sends an onMetaData tag built with
 * AMFBuffer, and loops. Once SPS, PPS and audio fields are filled in, the loop sends the AAC and
 * AVC configuration tags once, then writes SendQueue packets in absTime order. The queue is
 * guarded by locking on it; state, the codec fields and flags are plain fields the sender reads on
 * each pass. State moves Idle, Connecting, Running; while Disconnecting the sender drains the
 * queues, then returns to Idle.
 */
package domain.streaming.rtmp

import domain.streaming.AudioConfig
import domain.streaming.VideoStreamDescriptor
import domain.streaming.rtmp.AMFBuffer.DataType
import domain.streaming.rtmp.AMFBuffer.PacketType
import framework.logger.Logger
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class RTMPSession(
    val loggerOld: Logger,
    var audioConfig: AudioConfig,
    var videoConfig: VideoStreamDescriptor,
    sslPemPath: String
) {
    /**
     * Every callback is optional and is invoked on the sender thread.
     */
    var callbacks: RTMPSessionEventHandler? = null
    var state = State.Idle
    /**
     * Created once and reused; connect() calls reset() on it before each new setup.
     */
    var rtmp = NativeRTMP(sslPemPath)
    /**
     * Passed to the native client on each connect(), so a change takes effect on the next
     * connection.
     */
    var flashVer = "FMLE/3.0 (compatible; FMSc/1.0)"
    /**
     * Filled in from outside. The sender sends no queued media until sps, pps and audioObjectType
     * are all non-null, and then dereferences samplingFrequencyIndex and channelConfig with !!, so
     * those must be set no later than audioObjectType.
     */
    var spsBuffer: ByteBuffer? = null
    var ppsBuffer: ByteBuffer? = null
    var audioObjectType: Int? = null
    var samplingFrequencyIndex: Int? = null
    var channelConfig: Int? = null
    /**
     * Set once the configuration tags are sent; connect() clears it, so each connection sends them
     * again.
     */
    var audioMetaSent = false

    // Queue
    val queue = SendQueue()
    var timestamp = 0L

    var ready = false

    init {
        // Copied only at construction; replacing videoConfig later leaves the queue's frame rate
        // unchanged.
        queue.frameRate = videoConfig.frameRate
    }

    fun connect(url: String, stream: String, user: String?, password: String?) {
        // Calls made during Connecting, Running or Disconnecting are ignored.
        if (state != State.Idle) {
            return
        }
        state = State.Connecting
        // Clear queue
        synchronized(queue) {
            queue.videoQueue.clear()
            queue.audioQueue.clear()
        }

        audioMetaSent = false

        rtmp.reset()

        // A failed setup returns to Idle without starting the thread.
        if (!rtmp.setup(url)) {
            state = State.Idle
            return
        }
        rtmp.enableWrite()
        rtmp.addStream(stream)
        rtmp.setFlashVer(flashVer)
        rtmp.setOutChunkSize(4096)
        rtmp.setSendChunkSizeInfo(true)
        rtmp.setUseNagle(true)
        // Credentials are set only when both are given.
        if (user != null && password != null) {
            rtmp.setUserName(user)
            rtmp.setPassword(password)
        }
        // connect() returns here. Connecting, metadata and all sending happen on this thread,
        // which sets state back to Idle when it ends.
        thread {
            // Re-checked because state may have changed after connect() set Connecting.
            if (state == State.Connecting) {
                // Connect
                if (!rtmp.connect()) {
                    loggerOld.error("RTMP Connection failed!")
                    callbacks?.connectionFailed?.invoke()
                } else {
                    // Connect Stream
                    if (!rtmp.connectStream()) {
                        loggerOld.error("RTMP Connect Stream failed!")
                        callbacks?.connectionFailed?.invoke()
                    } else {
                        loggerOld.info("RTMP Connected!")
                        // Send stream metadata
                        val metadataSent = if (state != State.Connecting) false else {
                            // The 11 header bytes carry zero length and zero timestamp. The body
                            // is two AMF0 strings, then an ECMA array whose declared count of 14
                            // matches the 14 properties written. Two zero bytes and ObjectEnd, an
                            // empty name and the end marker, close the array.
                            AMFBuffer()
                                .putRepeated(PacketType.Info.getValue(), 1)
                                .putMedium(0)
                                .putRepeated(0, 7)
                                .mark()
                                .putString("@setDataFrame")
                                .putString("onMetaData")
                                .putRepeated(DataType.ECMAArray.getValue(), 1)
                                .putInt(14)
                                .putNumber("duration", 0.0)
                                .putNumber("fileSize", 0.0)
                                .putNumber("width", videoConfig.width.toDouble())
                                .putNumber("height", videoConfig.height.toDouble())
                                .putNumber("videocodecid", 7.0)
                                .putNumber("videodatarate", videoConfig.bitrate.toDouble())
                                .putNumber("framerate", videoConfig.frameRate.toDouble())
                                .putNumber("audiocodecid", 10.0)
                                .putNumber("audiodatarate", audioConfig.bitrate.toDouble())
                                .putNumber("audiosamplerate", audioConfig.sampleRate.toDouble())
                                .putNumber("audiosamplesize", audioConfig.sampleSize.toDouble())
                                .putNumber("audiochannels", (if (audioConfig.stereo) 2 else 1).toDouble())
                                .apply { putShortString("stereo") }
                                .putRepeated(DataType.Boolean.getValue(), 1)
                                .putRepeated((if (audioConfig.stereo) 0x01 else 0x00).toByte(), 1)
                                .apply { putShortString("encoder") }
                                .putString("RTMPLib/1.0")
                                .putRepeated(0, 2)
                                .putRepeated(DataType.ObjectEnd.getValue(), 1)
                                .finish()
                                .also {
                                    loggerOld.info("Sending metadata packet: %s (%d)", it.toHex(), it.size())
                                }
                                .let {
                                    // The write length is size(), which after finish() is the
                                    // limit. The buffer is closed whether or not the write
                                    // succeeded.
                                    val sent = rtmp.write(it.holder.buffer!!, it.size(), 0)
                                    it.close()
                                    sent
                                }
                        }

                        // Closing the stream below still runs on this path.
                        if (!metadataSent) {
                            loggerOld.error("RTMP Sending Stream Metadata failed!")
                            // Notify connection failed
                            callbacks?.connectionFailed?.invoke()
                        } else {
                            // Set running state
                            state = State.Running

                            // The loop below runs while Running, and while Disconnecting only as
                            // long as either queue holds packets.
                            loggerOld.info("RTMP Sender started")
                            // Notify connection succeeded
                            callbacks?.connected?.invoke()

                            // Transmit packets
                            while (state == State.Running || (state == State.Disconnecting && queue.videoQueueSize() + queue.audioQueueSize() > 0)) {
                                // Send cached meta packets
                                if (!audioMetaSent && spsBuffer != null && ppsBuffer != null && audioObjectType != null) {
                                    // Send audio meta packets
                                    if (state == State.Running) {
                                        // Build audio meta
                                        val flag1 = (audioObjectType!! shl 3) or (samplingFrequencyIndex!! shr 1)
                                        // The two bytes pack the five-bit object type, four-bit
                                        // sampling frequency index and four-bit channel config in
                                        // MPEG-4 AudioSpecificConfig order. Example: AAC_LC (2),
                                        // index 4 and 2 channels give flag1 = (2 shl 3) or (4 shr
                                        // 1) = 0x12 and flag2 = (0 shl 7) or (2 shl 3) = 0x10.
                                        val flag2 = (samplingFrequencyIndex!! and 0x01 shl 7) or (channelConfig!! and 0x0F shl 3)
                                        // Two-byte payload at timestamp 0 with the header flag
                                        // set; the result of write is not checked, and
                                        // audioMetaSent is set afterwards even if a state change
                                        // skipped a tag.
                                        AMFBuffer.Factory
                                            .createAudioPacket(2, 0, true)
                                            .putRepeated(flag1.toByte(), 1)
                                            .putRepeated(flag2.toByte(), 1)
                                            .finish()
                                            .also {
                                                loggerOld.info("Sending audio meta packet: %s (%d)", it.toHex(), it.size())
                                            }
                                            .let { packet ->
                                                // Send audio meta packet
                                                rtmp.write(packet.holder.buffer!!, packet.size(), 0)
                                                packet.close()
                                            }
                                    }
                                    // Send video meta packet
                                    if (state == State.Running) {
                                        // Buffer
                                        val spsBuffer = spsBuffer!!
                                        // Bytes 1 and 3 are read by absolute index, and limit() is
                                        // the length written while putBuffer copies from the
                                        // position. Both buffers must therefore hold a bare NAL
                                        // unit starting at index 0. The tag takes 31 fixed bytes,
                                        // so SPS and PPS together may use at most 545 of the 576.
                                        val ppsBuffer = ppsBuffer!!
                                        // Build video meta
                                        AMFBuffer()
                                            .putRepeated(PacketType.Video.getValue(), 1)
                                            .putMedium(0)
                                            .putRepeated(0, 7)
                                            .mark()
                                            .putRepeated(0x17, 1)
                                            .putRepeated(0, 4)
                                            .putRepeated(1, 1)
                                            .putRepeated(spsBuffer.get(1), 1)
                                            .putRepeated(0, 1)
                                            .putRepeated(spsBuffer.get(3), 1)
                                            .putRepeated(0xFF.toByte(), 1)
                                            .putRepeated(0xE1.toByte(), 1)
                                            .putShort(spsBuffer.limit())
                                            .putBuffer(spsBuffer)
                                            .putRepeated(1, 1)
                                            .putShort(ppsBuffer.limit())
                                            .putBuffer(ppsBuffer)
                                            .finish()
                                            .also {
                                                loggerOld.info("Sending sps/pps meta packet: %s (%d)", it.toHex(), it.size())
                                            }
                                            .let {
                                                // Send video meta packet
                                                rtmp.write(it.holder.buffer!!, it.size(), 0)
                                                it.close()
                                            }
                                    }
                                    // Update flag
                                    audioMetaSent = true
                                } else {
                                    // Picks the next packet under the queue lock. While Running it
                                    // takes one only when both queues are non-empty, so audio and
                                    // video leave in absTime order, with ties going to video. For
                                    // example, a video head at 1000 and an audio head at 990 send
                                    // the audio first. While Disconnecting it takes whichever head
                                    // is earlier, and drains one queue alone once the other is
                                    // empty.
                                    fun prepareNextPacket(): StreamStats.AVBuffer? {
                                        // State is read once, before locking, so one call stays in
                                        // a single mode.
                                        val disconnecting = state == State.Disconnecting
                                        return synchronized(queue) {
                                            if (disconnecting) {
                                                // Some data remains in the queue
                                                val videoTimestamp = if (queue.videoQueue.isNotEmpty()) queue.videoQueue.first().absTime else null
                                                val audioTimestamp = if (queue.audioQueue.isNotEmpty()) queue.audioQueue.first().absTime else null
                                                if (videoTimestamp != null && (audioTimestamp == null || videoTimestamp <= audioTimestamp)) {
                                                    // Prioritized video packet
                                                    queue.videoQueue.removeFirst()
                                                } else if (audioTimestamp != null && (videoTimestamp == null || videoTimestamp > audioTimestamp)) {
                                                    // Prioritized audio packet
                                                    queue.audioQueue.removeFirst()
                                                } else {
                                                    // Empty packet
                                                    null
                                                }
                                            } else {
                                                // Video / audio packets exist in the queue
                                                if (queue.videoQueue.isNotEmpty() && queue.audioQueue.isNotEmpty()) {
                                                    // Both heads must have absTime set here, or !!
                                                    // throws.
                                                    if (queue.videoQueue.first().absTime!! <= queue.audioQueue.first().absTime!!) {
                                                        queue.videoQueue.removeFirst()
                                                    } else {
                                                        queue.audioQueue.removeFirst()
                                                    }
                                                } else {
                                                    // Empty packet
                                                    null
                                                }
                                            }
                                        }
                                    }

                                    // Successful writes count as sent and failed ones as dropped,
                                    // per stream; recordSample runs only after video packets.
                                    fun notifySent(isAudio: Boolean, size: Int, sent: Boolean) {
                                        queue.apply {
                                            if (isAudio) {
                                                if (sent) {
                                                    audioSent++
                                                    audioSentBytes += size
                                                } else {
                                                    audioDropped++
                                                    audioDroppedBytes += size
                                                }
                                            } else {
                                                if (sent) {
                                                    videoSent++
                                                    videoSentBytes += size
                                                } else {
                                                    videoDropped++
                                                    videoDroppedBytes += size
                                                }
                                                recordSample()
                                            }
                                        }
                                    }

                                    // Send packet
                                    val nextPacket = prepareNextPacket()
                                    // Each packet taken is closed after its write, sent or not.
                                    when {
                                        nextPacket != null && nextPacket.isAudio -> {
                                            // Send audio packet
                                            nextPacket.packet.let {
                                                notifySent(true, nextPacket.size, rtmp.write(it.holder.buffer!!, it.size(), 0))
                                                it.close()
                                            }
                                        }
                                        nextPacket != null -> {
                                            // Send video packet
                                            nextPacket.packet.let {
                                                notifySent(false, nextPacket.size, rtmp.write(it.holder.buffer!!, it.size(), 0))
                                                it.close()
                                            }
                                        }
                                        // With nothing ready, Running waits 10 ms before polling
                                        // again. Disconnecting needs no wait, since an empty
                                        // result there means both queues are empty and the loop
                                        // ends.
                                        state != State.Disconnecting -> Thread.sleep(10)
                                    }
                                }
                            }

                            // Notify disconnected
                            callbacks?.disconnected?.invoke()

                            loggerOld.info("RTMP Sender exited")
                        }
                    }
                    // Reached whenever rtmp.connect() succeeded. Clearing the codec fields makes
                    // the next connection wait for fresh SPS, PPS and audio configuration before
                    // sending media.
                    loggerOld.info("RTMP Closing Stream")
                    rtmp.close()
                    loggerOld.info("RTMP Closed")
                    spsBuffer = null
                    ppsBuffer = null
                    audioObjectType = null
                    samplingFrequencyIndex = null
                    channelConfig = null
                    ready = false
                    timestamp = 0
                }
            }
            // Every path through the thread ends here, so a later connect() is accepted again.
            state = State.Idle
        }
    }

    /**
     * Indexed by the MPEG-4 sampling frequency index; for example, index 4 is 44100 Hz.
     */
    val sampleRates = intArrayOf(
        96000, 88200, 64000, 48000,
        44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000,
        7350
    )

    /**
     * Returns 4 for a 00 00 00 01 prefix, 3 for 00 00 01 and 0 otherwise. It reads indices 0 to 3
     * without moving the position, so even a 3-byte start code needs four readable bytes, or get
     * throws IndexOutOfBoundsException.
     */
    fun startCodeLength(buffer: ByteBuffer): Int {
        var codeSize = 0
        buffer.apply {
            val byte0 = get(0)
            val byte1 = get(1)
            val byte2 = get(2)
            val byte3 = get(3)
            if (byte0 == 0.toByte() && byte1 == 0.toByte() && byte2 == 0.toByte() && byte3 == 1.toByte()) {
                codeSize = 4
            } else if (byte0 == 0.toByte() && byte1 == 0.toByte() && byte2 == 1.toByte()) {
                codeSize = 3
            }

        }
        return codeSize
    }

    enum class AudioObjectType(private val value: Int) {
        AAC_MAIN(1),
        AAC_LC(2),
        AAC_SSR(3),
        AAC_LTP(4),
        AAC_SBR(5),
        AAC_SCALABLE(6),
        TWINQ_VQ(7),
        CELP(8),
        HXVC(9);

        fun getValue(): Int = value
    }

    /**
     * connect() sets Connecting, the sender thread sets Running after the metadata and Idle when
     * it ends; while Disconnecting the sender keeps writing until both queues are empty.
     */
    enum class State {
        Idle,
        Connecting,
        Running,
        Disconnecting
    }
}
