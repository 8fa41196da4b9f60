package app.screen.projects.external

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.content.Intent
import android.media.MediaFormat
import android.opengl.EGLContext
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import app.screen.NavigationTarget
import app.screen.master.HostCamera
import app.screen.projects.PhoneProjectsActivity
import app.screen.projects.ProjectsScreen
import app.screen.projects.clickText
import callbacks.SuccessCallback
import com.recngo.release.R
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import domain.streaming.DefaultRemoteServer
import domain.streaming.DefaultSourceManager
import domain.streaming.SurfaceInputCodec
import domain.streaming.source.audio.RtmpAudioSink
import domain.streaming.source.remotecamera.RemoteCameraSource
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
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

    private val logger = java.lang.reflect.Proxy.newProxyInstance(
        Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, _, _ -> null } as Logger
    private val server = DefaultRemoteServer(logger)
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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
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
        // The user refuses the microphone: the camera streams to the studio without it.
        val asked = shadowOf(camera.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        camera.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(settle { DI.framework.remoteClient.surface != null })
        settle(500) { false }
        assertEquals(listOf(deviceId), server.getAvailableCameras()!!.map { it.id })

        // Closing the camera screen takes the camera off the studio.
        camera.pause().stop().destroy()
        assertEquals(deviceId, removed.poll(5, TimeUnit.SECONDS)!!.id)
        assertEquals(emptyList<String>(), server.getAvailableCameras()!!.map { it.id })
    }

    @Test
    fun theStudiosPinEnteredInThePinDialogConnectsTheCameraWhoseFramesTheStudioDecodes() {
        ProjectsScreen.loggedIn("pin@example.org")
        HostCamera.install()
        SurfaceInputCodec.install()
        // The studio's decoder tells the NAL type of each frame it gets.
        val decoded = LinkedBlockingQueue<Int>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024) { input, output ->
            decoded.add(input.get(input.position() + 4).toInt() and 0x1f)
            output.put(input)
        })
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val sources = DefaultSourceManager(app, RtmpAudioSink(), server, logger)
        val pin = studio()

        // The user enters the studio's PIN in the projects screen's PIN dialog.
        val projects = ProjectsScreen.open()
        ProjectsScreen.tap(projects.findViewById<View>(R.id.external_camera)!!)
        clickText(ProjectsScreen.string(R.string.external_cam_connection_chooser_pin))
        val dialog = ShadowDialog.getLatestDialog()!!
        val connect = dialog.findViewById<View>(R.id.pin_enter_connect)!!
        dialog.findViewById<EditText>(R.id.pin_enter)!!.setText(pin)
        assertTrue(connect.isEnabled)
        ProjectsScreen.tap(connect)
        var started: Intent? = null
        assertTrue(ProjectsScreen.settle { shadowOf(projects).nextStartedActivity?.takeIf { it.component?.className?.contains("ExternalCamera") == true }
            ?.also { started = it } != null })

        // The device shows its camera screen, whose camera draws its frames into the stream's encoder.
        @Suppress("UNCHECKED_CAST")
        val camera = Robolectric.buildActivity(Class.forName(started!!.component!!.className) as Class<Activity>, started).setup()
        var frame = 0
        val filming = { DI.framework.remoteClient.surface?.let { SurfaceInputCodec.draw(it, keyFrame = frame++ % 10 == 0) } }
        settle(500) { filming(); false }

        // The studio adds the camera that joined and selects it; its preview is drawn a moment later.
        val source = sources.createSource(listed.poll(5, TimeUnit.SECONDS)!!, 720, 1280) as RemoteCameraSource
        server.setStreaming(source.sourceId, true)
        settle(500) { filming(); false }
        source.createRenderer(ReflectionHelpers.callConstructor(EGLContext::class.java, ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L)))

        // The camera's first frames reach the studio's decoder.
        assertTrue(decoded.toString(), settle { filming(); decoded.containsAll(listOf(5, 1)) })
        camera.pause().stop().destroy()
        sources.release()

        // Back on the connect screen goes back to the projects.
        projects.onBackPressed()
        assertTrue(ProjectsScreen.settle { projects.supportFragmentManager.findFragmentById(R.id.overlay_container) == null })
    }
}
