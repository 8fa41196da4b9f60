package domain.streaming

import androidx.test.core.app.ApplicationProvider
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import domain.services.DeviceStorage
import domain.source.ExternalStreamParameters
import framework.logger.Logger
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteHandshakeTest {

    private inline fun <reified T> inert(): T = java.lang.reflect.Proxy.newProxyInstance(
        T::class.java.classLoader, arrayOf(T::class.java)
    ) { _, _, _ -> null } as T

    @Test
    fun externalCameraHandshakeIsAcceptedWithTheProjectsStreamParameters() {
        val project = ProjectInfo(
            "p1", "Studio", ProjectInfo.Orientation.Portrait, ProjectInfo.Quality.Medium,
            StreamingTarget.Disabled(null), null, false, RemoteLatency.LOW.value, 0L
        )
        val server = DefaultRemoteServer(inert<Logger>())
        val asked = LinkedBlockingQueue<String>()
        val listed = LinkedBlockingQueue<SourceInfo.RemoteCamera>()
        val port = LinkedBlockingQueue<Int>()
        server.observeExternalCameras({ listed.add(it) }, null)
        server.start(RemoteLatency.LOW, { port.add(it) }, { throw AssertionError(it.toString()) }) { id ->
            asked.add(id)
            project
        }
        val client = DefaultRemoteClient(
            ApplicationProvider.getApplicationContext(), inert<Logger>(), inert<DeviceStorage>(), inert<AnalyticsTracker>()
        )
        val accepted = LinkedBlockingQueue<ExternalStreamParameters>()
        val failed = CountDownLatch(1)
        try {
            client.connect("127.0.0.1", port.poll(5, TimeUnit.SECONDS)!!, "device-42", { accepted.add(it) }, { failed.countDown() })

            val params = accepted.poll(5, TimeUnit.SECONDS)!!
            assertEquals("device-42", asked.poll())
            assertEquals(ProjectInfo.Orientation.Portrait, params.videoOrientation)
            assertEquals(720, params.videoWidth)
            assertEquals(1280, params.videoHeight)
            assertEquals(2, params.protocolVersion)
            assertEquals("device-42", listed.poll(5, TimeUnit.SECONDS)!!.id)
            assertEquals(listOf("device-42"), server.getAvailableCameras()!!.map { it.id })
            assertTrue(failed.count == 1L)
        } finally {
            client.disconnect()
            server.stop()
        }
    }
}
