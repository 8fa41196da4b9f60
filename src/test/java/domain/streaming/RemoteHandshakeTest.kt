/*
 * Runs a studio's DefaultRemoteServer and an external camera's DefaultRemoteClient over loopback
 * in the same JVM. The shared handshake starts the server, which reports its port and answers each
 * connecting device id with the project, and then connects the client as device-42. The server's
 * camera observers and the client's event handler carry the results back through blocking queues,
 * which the tests poll with 20 s limits. The last test also pushes fake encoded frames from the
 * client through a DefaultSourceManager to a shadow decoder that logs each input's NAL type and
 * size.
 */
package domain.streaming

import androidx.test.core.app.ApplicationProvider
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import domain.services.DeviceStorage
import domain.source.ExternalStreamParameters
import framework.logger.Logger
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import android.opengl.EGLContext
import org.robolectric.util.ReflectionHelpers
import domain.source.ExternalCameraEventHandler
import domain.streaming.source.audio.RtmpAudioSink
import domain.streaming.source.remotecamera.RemoteCameraSource
import org.robolectric.shadows.ShadowMediaCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tracking.AnalyticsTracker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The plain Application replaces the manifest's, so no app-wide setup runs and every collaborator
 * is built in the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [SurfaceInputCodec::class])
class RemoteHandshakeTest {

    /**
     * A dynamic proxy whose every method returns null; T must be an interface for Proxy to accept
     * it.
     */
    private inline fun <reified T> inert(): T = java.lang.reflect.Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, _, _ -> null } as T

    /**
     * Portrait at Medium quality, which the first test expects to reach the client as a 720 by
     * 1280 stream.
     */
    private val project = ProjectInfo(
        "p1", "Studio", ProjectInfo.Orientation.Portrait, ProjectInfo.Quality.Medium,
        StreamingTarget.Disabled(null), null, false, RemoteLatency.LOW.value, 0L
    )
    private val server = DefaultRemoteServer(inert<Logger>())
    private val client = DefaultRemoteClient(
        ApplicationProvider.getApplicationContext(), inert<Logger>(), inert<DeviceStorage>(), inert<AnalyticsTracker>()
    )
    /**
     * Device ids the server asked for a project, in order.
     */
    private val asked = LinkedBlockingQueue<String>()
    private val listed = LinkedBlockingQueue<SourceInfo.RemoteCamera>()
    private val removed = LinkedBlockingQueue<SourceInfo.RemoteCamera>()
    /**
     * Stays at 1 unless the client's failure callback runs.
     */
    private val failed = CountDownLatch(1)

    /** The studio's server starts; the external camera connects as device-42 and is accepted. */
    private fun handshake(): ExternalStreamParameters {
        // The server reports its port through a callback, so the port is handed over through a
        // queue.
        val port = LinkedBlockingQueue<Int>()
        server.observeExternalCameras({ listed.add(it) }, { removed.add(it) })
        // The final lambda is the server's lookup by device id; it records the id and returns the
        // same project for any device.
        server.start(RemoteLatency.LOW, { port.add(it) }, { throw AssertionError(it.toString()) }) { id ->
            asked.add(id)
            project
        }
        val accepted = LinkedBlockingQueue<ExternalStreamParameters>()
        // A timed-out poll yields null, and the !! then fails the test with a
        // NullPointerException.
        client.connect("127.0.0.1", port.poll(20, TimeUnit.SECONDS)!!, "device-42", { accepted.add(it) }, { failed.countDown() })
        return accepted.poll(20, TimeUnit.SECONDS)!!
    }

    @After
    fun tearDown() {
        // The client disconnects before the server stops, and this runs after every test,
        // including tests that already disconnected.
        client.disconnect()
        server.stop()
    }

    @Test
    fun externalCameraHandshakeIsAcceptedWithTheProjectsStreamParameters() {
        val params = handshake()
        assertEquals("device-42", asked.poll())
        assertEquals(ProjectInfo.Orientation.Portrait, params.videoOrientation)
        assertEquals(720, params.videoWidth)
        assertEquals(1280, params.videoHeight)
        // The accepted parameters carry protocol version 2 alongside the project's size and
        // orientation.
        assertEquals(2, params.protocolVersion)
        assertEquals("device-42", listed.poll(20, TimeUnit.SECONDS)!!.id)
        assertEquals(listOf("device-42"), server.getAvailableCameras()!!.map { it.id })
        // A count still at 1 means the client's failure callback never ran.
        assertTrue(failed.count == 1L)
    }

    @Test
    fun studioCommandsReachTheCameraAndClosingItRemovesTheCamera() {
        val events = LinkedBlockingQueue<String>()
        // Twelve callbacks by position, and only four record anything: disconnected, transmit,
        // stop and the zoom factor.
        client.setEventHandler(ExternalCameraEventHandler(
            { events.add("disconnected") }, { events.add("transmit") }, { events.add("stop") }, {}, {}, {}, {}, {}, {},
            { events.add("zoom $it") }, {}, { _, _, _ -> }
        ))
        // The handler is set before connecting, so commands sent right after the handshake reach
        // it.
        handshake()
        assertEquals("device-42", listed.poll(20, TimeUnit.SECONDS)!!.id)

        server.onStartTransmitting("device-42")
        assertEquals("transmit", events.poll(20, TimeUnit.SECONDS))
        server.onSetZoomFactor("device-42", 2.5f)
        // The float 2.5f prints as 2.5, which is what the recorded event must read.
        assertEquals("zoom 2.5", events.poll(20, TimeUnit.SECONDS))

        client.disconnect()
        // Closing the client makes the server drop the camera and call the removal observer.
        assertEquals("device-42", removed.poll(20, TimeUnit.SECONDS)!!.id)
        assertEquals(emptyList<String>(), server.getAvailableCameras()!!.map { it.id })
    }
    @Test
    fun transmittedFramesReachTheStudiosDecoderWithTheirTypeAndSize() {
        // The test host's encoders, and a decoder that tells the NAL type and size of each input.
        SurfaceInputCodec.install()
        // Each decoder input as a pair: the NAL type and the number of bytes.
        val decoded = LinkedBlockingQueue<Pair<Int, Int>>()
        // The type is the low five bits of the byte after the 4-byte start code: the 0x65 of a key
        // frame gives 5 and the 0x41 of other frames gives 1.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024) { input, output ->
            decoded.add((input.get(input.position() + 4).toInt() and 0x1f) to input.remaining())
            output.put(input)
        })
        // The external device has a back camera.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The device needs a camera in CameraManager, here a back-facing one with id 0.
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
                shadowOf(it).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
            })
        val sources = DefaultSourceManager(context, RtmpAudioSink(), server, inert<Logger>())
        val params = handshake()
        // The studio shows the new camera as a source, drawn by the renderer.
        val source = sources.createSource(listed.poll(20, TimeUnit.SECONDS)!!, 720, 1280) as RemoteCameraSource
        // EGLContext has no public constructor, so ReflectionHelpers calls its constructor that
        // takes a long.
        source.createRenderer(ReflectionHelpers.callConstructor(EGLContext::class.java, ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L)))
        // The encoder uses the size and orientation from the handshake, with 30 fps and a
        // 2,000,000 bitrate.
        assertTrue(client.prepareEncoder(params.videoWidth, params.videoHeight, 30, 2_000_000, params.videoOrientation, 4096))

        server.onStartTransmitting("device-42")
        val deadline = System.currentTimeMillis() + 10_000
        var frame = 0
        // Frame 0 is a 3000-byte key frame and frame 1 a 700-byte P frame, so the loop usually
        // ends after the second frame reaches the decoder.
        while (decoded.none { it == 1 to 700 } && System.currentTimeMillis() < deadline) {
            // Every tenth frame, counting from 0, is a key frame.
            SurfaceInputCodec.draw(client.getSurface()!!, keyFrame = frame % 10 == 0, size = if (frame % 10 == 0) 3000 else 700)
            frame++
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(33)
        }
        // Sizes equal to those drawn mean each frame arrives whole, start code included; the
        // message lists every pair decoded.
        assertTrue(decoded.toString(), decoded.contains(5 to 3000) && decoded.contains(1 to 700))
        // Releases the sources created through the manager.
        sources.release()
    }
}
