package app.screen.projects.external

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import app.screen.NavigationTarget
import app.screen.master.HostCamera
import app.screen.projects.PhoneProjectsActivity
import app.screen.projects.ProjectsScreen
import callbacks.SuccessCallback
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import domain.streaming.DefaultRemoteServer
import domain.streaming.SurfaceInputCodec
import framework.logger.Logger
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import utils.UserPreferences
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** J34/J35: the device connects to the studio by PIN and becomes its external camera until its screen closes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceInputCodec::class])
class ExternalCameraJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = ProjectsScreen.stopBackend()
    }

    private val server = DefaultRemoteServer(java.lang.reflect.Proxy.newProxyInstance(
        Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, _, _ -> null } as Logger)
    private val listed = LinkedBlockingQueue<SourceInfo.RemoteCamera>()
    private val removed = LinkedBlockingQueue<SourceInfo.RemoteCamera>()

    @After
    fun tearDown() {
        server.stop()
        stopKoin()
    }

    private fun settle(timeout: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The studio of the user's account: its server runs and it is registered with the backend, which gives its camera PIN. */
    private fun studio(): String {
        val project = ProjectInfo("p1", "Studio", ProjectInfo.Orientation.Portrait, ProjectInfo.Quality.Medium,
            StreamingTarget.Disabled(null), null, false, RemoteLatency.LOW.value, 0L)
        val port = LinkedBlockingQueue<Int>()
        server.observeExternalCameras({ listed.add(it) }, { removed.add(it) })
        server.start(RemoteLatency.LOW, { port.add(it) }, { throw AssertionError(it.toString()) }) { project }
        val pin = CompletableFuture<Any?>()
        DI.framework.api.setStudioIp("127.0.0.1", port.poll(5, TimeUnit.SECONDS)!!, "studio-1", false,
            SuccessCallback({ pin.complete(it) }, { pin.complete(it) }))
        return pin.get(20, TimeUnit.SECONDS) as String
    }

    @Test
    fun connectingByPinMakesTheDeviceACameraOfTheStudioUntilItsScreenCloses() {
        ProjectsScreen.loggedIn("cam@example.org")
        HostCamera.install()
        SurfaceInputCodec.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val pin = studio()

        // The connect screen as the router opens it for a PIN the user gave.
        val projects = Robolectric.buildActivity(PhoneProjectsActivity::class.java,
            Intent(app, PhoneProjectsActivity::class.java).putExtra("NavigationTarget", NavigationTarget.ConnectAsExternalPIN(pin))).setup().get()
        var started: Intent? = null
        assertTrue(settle { shadowOf(projects).nextStartedActivity?.takeIf { it.component?.className?.contains("ExternalCamera") == true }
            ?.also { started = it } != null })

        // The studio accepted the device and lists it as a camera; the device shows its camera screen.
        val deviceId = UserPreferences(app).deviceId
        assertEquals(deviceId, listed.poll(5, TimeUnit.SECONDS)!!.id)
        @Suppress("UNCHECKED_CAST")
        val camera = Robolectric.buildActivity(Class.forName(started!!.component!!.className) as Class<Activity>, started).setup()
        assertEquals("${ExternalCameraActivity::class.java.name}\$Portrait", camera.get().javaClass.name)
        settle(500) { false }
        assertEquals(listOf(deviceId), server.getAvailableCameras()!!.map { it.id })

        // Closing the camera screen takes the camera off the studio.
        camera.pause().stop().destroy()
        assertEquals(deviceId, removed.poll(5, TimeUnit.SECONDS)!!.id)
        assertEquals(emptyList<String>(), server.getAvailableCameras()!!.map { it.id })
    }
}
