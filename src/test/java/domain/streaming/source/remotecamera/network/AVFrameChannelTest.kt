package domain.streaming.source.remotecamera.network

import domain.streaming.source.remotecamera.codec.AVFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AVFrameChannelTest {

    private fun frame(type: AVFrame.FrameType, bytes: ByteArray, version: Int, timestamp: Long) =
        AVFrame(type, bytes.size, version, timestamp).apply { data!!.put(bytes) }

    @Test
    fun framesWrittenByTheClientAreReadBackByTheServerWithTypesDataAndV2Timestamps() {
        val received = LinkedBlockingQueue<List<AVFrame>>()
        // Port 0 lets the system pick a free port. The client reads it back from
        // server.server.localPort.
        val server = TCPServer<List<AVFrame>, AVFrameChannel>(0)
        server.onPayload = { _, frames -> received.add(frames) }
        server.start()
        val connected = CountDownLatch(1)
        val client = TCPClient<List<AVFrame>, AVFrameChannel>("127.0.0.1", server.server.localPort)
        client.onConnectionChanged = { _, isConnected -> if (isConnected) connected.countDown() }
        client.start()
        try {
            assertTrue(connected.await(5, TimeUnit.SECONDS))

            // METADATA goes as version 1 (no timestamps), media as version 2.
            val json = "{\"command\":\"TRANSMIT_START\",\"params\":[\"\"]}".toByteArray()
            // Each send arrives as one payload, and single() below checks it holds one frame.
            client.channel!!.send(listOf(frame(AVFrame.FrameType.METADATA, json, 1, 0)))
            val media = listOf(
                AVFrame.FrameType.VIDEO_SPS_PACKET to byteArrayOf(0x67, 0x42, 0x00, 0x1f),
                AVFrame.FrameType.VIDEO_PPS_PACKET to byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte()),
                AVFrame.FrameType.VIDEO_KEYFRAME_PACKET to ByteArray(3000) { (it % 251).toByte() },
                AVFrame.FrameType.VIDEO_FRAME_PACKET to ByteArray(700) { (it % 13).toByte() },
                AVFrame.FrameType.AUDIO_PACKET to ByteArray(371) { (it * 7).toByte() },
            )
            // Timestamps are 33 ms apart from a large millisecond base, so each one must come back
            // whole in version 2 frames.
            client.channel!!.send(media.mapIndexed { i, (type, bytes) -> frame(type, bytes, 2, 1_700_000_000_000L + i * 33) })

            val metadata = received.poll(5, TimeUnit.SECONDS)!!.single()
            assertEquals(AVFrame.FrameType.METADATA, metadata.type)
            // Reads limit() bytes from the buffer as received.
            assertArrayEquals(json, metadata.data!!.let { b -> ByteArray(b.limit()).also { b.get(it) } })

            val frames = received.poll(5, TimeUnit.SECONDS)!!
            assertEquals(media.map { it.first }, frames.map { it.type })
            frames.forEachIndexed { i, f ->
                assertArrayEquals(media[i].second, f.data!!.let { b -> ByteArray(b.limit()).also { b.get(it) } })
                assertEquals(1_700_000_000_000L + i * 33, f.timestamp)
            }
        } finally {
            client.channel?.close()
            server.stop()
        }
    }
}
