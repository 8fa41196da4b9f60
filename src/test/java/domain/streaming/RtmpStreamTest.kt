package domain.streaming

import android.os.Looper
import app.framework.DI
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.streaming.source.audio.RtmpAudioSink
import media.Frame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** Streaming to a custom RTMP target: the app's stream client over NativeRTMP to nginx-rtmp on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceInputCodec::class])
class RtmpStreamTest {
    private lateinit var server: NginxRtmpServer
    /**
     * Looked up on each use rather than held, since the tear-down stops Koin after every test.
     */
    private val client get() = DI.framework.rtmpClient as DefaultRtmpStreamClient
    private val mix get() = GlobalContext.get().get<RtmpAudioSink>()
    /**
     * Lazy because server is lateinit and set only in setUp. Reading it at construction would
     * throw.
     */
    private val project by lazy {
        ProjectInfo("p1", "Live", ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Low,
            StreamingTarget.Custom(server.url, "key", null, null), null, false, 0, 0L)
    }

    @Before
    fun setUp() {
        SurfaceInputCodec.install()
        server = NginxRtmpServer()
    }

    @After
    fun tearDown() {
        server.close()
        stopKoin()
    }

    /**
     * Polls the condition while idling the main looper. On timeout it throws with the nginx log
     * attached.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; server log:\n" + server.log.readText() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Sets up and starts the stream, then waits until it is connected (the mix feeds the encoder). */
    private fun startStream() {
        var ready = false
        client.setup(project, { ready = true }, { throw AssertionError(it.toString()) }, {}, {})
        // setup calls its ready callback before returning. Otherwise this fails at once.
        assertTrue(ready)
        client.startStreaming(false)
        waitFor { mix.listener != null }
    }

    /** 40 ms of the studio: one frame drawn into the encoder's surface and 40 ms of the mix. */
    private fun tick(frame: Int, size: Int = 200) {
        SurfaceInputCodec.draw(client.surface!!, keyFrame = frame % 10 == 0, size = size)
        // 7680 bytes = 40 ms × 48 000 Hz × 2 channels × 2 bytes of 16-bit PCM.
        mix.write(Frame(ByteArray(7680), 0, 7680))
    }

    /**
     * True if the concatenated parts appear as one contiguous run in this array. A pattern longer
     * than the array gives false.
     */
    private fun ByteArray.has(vararg parts: Any): Boolean {
        val bytes = parts.flatMap { p -> if (p is String) p.toByteArray().toList() else (p as ByteArray).toList() }
        return (0..size - bytes.size).any { i -> bytes.indices.all { this[i + it] == bytes[it] } }
    }

    @Test
    fun streamSendsMetadataHeadersAndFramesAndStopClosesIt() {
        startStream()
        // 50 ticks of 40 ms, about 2 s at 25 fps. With a keyframe every 10th tick, that is 5 IDR
        // and 45 P frames.
        repeat(50) { tick(it); Thread.sleep(40) }
        // The server publishes the stream with the frame rate of the metadata and the codecs of the headers.
        val live = server.stat()
        listOf("<name>key</name>", "<publishing/>", "<frame_rate>25</frame_rate>", "<codec>H264</codec>", "<codec>AAC</codec>", "<sample_rate>48000</sample_rate>")
            .forEach { assertTrue(live, live.contains(it)) }

        client.stop({}, {})
        waitFor { !server.stat().contains("<name>key</name>") }

        val tags = server.recordedTags("key")
        // FLV video tag (type 9) whose AVC packet type byte is 0: the sequence header carrying SPS
        // and PPS.
        val avcHeader = tags.first { (type, body) -> type == 9 && body[1] == 0.toByte() }.second
        assertEquals(0x17, avcHeader[0].toInt())
        assertTrue(avcHeader.has(SurfaceInputCodec.SPS) && avcHeader.has(SurfaceInputCodec.PPS))
        // AAC-LC, 48 kHz (index 3), stereo.
        assertTrue(tags.any { (type, body) -> type == 8 && body.contentEquals(byteArrayOf(0xAF.toByte(), 0, 0x11, 0x90.toByte())) })
        // 0x17 is a keyframe with codec id 7 (AVC), and packet type 1 is coded NAL units.
        assertTrue(tags.any { (type, body) -> type == 9 && body[0] == 0x17.toByte() && body[1] == 1.toByte() })
        // 0x27 marks inter frames. 45 are drawn, so 30 leaves room for frames lost at the start
        // and at stop.
        assertTrue(tags.count { (type, body) -> type == 9 && body[0] == 0x27.toByte() && body[1] == 1.toByte() } >= 30)
        // Audio tags with packet type 1 are raw AAC frames, not the sequence header.
        assertTrue(tags.count { (type, body) -> type == 8 && body[1] == 1.toByte() } >= 400)
    }

    @Test
    fun bitrateStepsDownWhenTheSendQueueFills() {
        val changes = CopyOnWriteArrayList<Pair<Int, Boolean>>()
        client.setBitrateListener { bitrate, _, congested -> changes.add(bitrate to congested) }
        startStream()
        repeat(10) { tick(it); Thread.sleep(40) }
        // No bitrate change may happen while the server keeps reading.
        assertTrue(changes.isEmpty())

        // The server stops reading: the connection backs up and the send queue fills.
        server.pause(true)
        var frame = 10
        // 100 000-byte frames fill the send queue quickly. The loop ends only once a change flags
        // congestion.
        waitFor(30_000) { tick(frame++, size = 100_000); Thread.sleep(10); changes.any { it.second } }
        server.pause(false)
        client.stop({}, {})

        // The first change is a lower bitrate (not below the 20 % floor); then the network is flagged.
        val bitrate = changes.first().first
        // The floor is a fifth of the project bitrate. For example, 1 000 000 gives a floor of 200
        // 000.
        assertTrue("$bitrate", bitrate < project.videoBitrate && bitrate >= project.videoBitrate / 5)
    }
}
