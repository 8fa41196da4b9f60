/*
 * Streams from the studio to a local nginx-rtmp server and then stops. The test first registers
 * and logs in an account through the app's api, then stores a project whose target is a custom
 * RTMP url with stream key "key". It opens the studio straight on that project and taps record. It
 * waits until the server's stats show that stream publishing, then taps stop and waits until the
 * stream is gone. tearDown closes the RTMP server, the camera server and Koin.
 */
package app.screen.master.control

import android.Manifest
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import app.screen.master.HostCamera
import app.screen.master.MasterActivity
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.streaming.NginxRtmpServer
import domain.streaming.SurfaceInputCodec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The studio's record button streams a project with a custom RTMP target to nginx-rtmp; the stop button closes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp", shadows = [SurfaceInputCodec::class])
class RecordButtonTest {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = app.screen.projects.ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = app.screen.projects.ProjectsScreen.stopBackend()
    }

    /**
     * A fresh server per test instance; its url is the stream target, stat() and log are read by
     * the checks.
     */
    private val server = NginxRtmpServer()

    @After
    fun tearDown() {
        server.close()
        // The studio's camera server closes with the test (the app's few ports would run out).
        app.framework.DI.framework.remoteServer.stop()
        stopKoin()
    }

    /**
     * Pumps the main looper until the condition holds or the timeout passes (20 s by default), and
     * returns the condition's last value.
     */
    private fun settle(timeoutMs: Long = 20_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return until()
    }

    /**
     * Live means the server's stat text names a stream "key" and marks it as publishing; both are
     * plain substring checks.
     */
    private fun live() = server.stat().let { it.contains("<name>key</name>") && it.contains("<publishing/>") }

    @Test
    fun recordButtonStreamsToTheCustomTargetAndStopClosesIt() {
        SurfaceInputCodec.install()
        HostCamera.install()
        ShadowChoreographer.setPaused(true)
        val api = DI.framework.api
        var loggedIn = false
        // Login is started from register's success callback. Failures go to empty lambdas, so a
        // failed register or login only shows up as the settle below timing out.
        api.register("rec@example.org", "Secret123", false, callbacks.ApiCallback({
            api.login("rec@example.org", "Secret123", callbacks.SuccessCallback({ loggedIn = true }, {}))
        }, {}))
        assertTrue(settle { loggedIn })
        runBlocking {
            // Project p1: portrait, low quality, with a Custom target at the local server's url
            // and stream key "key".
            GlobalContext.get().get<ProjectDataSource>().saveProject(ProjectInfo("p1", "Live", ProjectInfo.Orientation.Portrait,
                ProjectInfo.Quality.Low, StreamingTarget.Custom(server.url, "key", null, null), null, false, 0, 1L, 10L))
        }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // RECORD_AUDIO is granted as well as camera and storage.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // createIntent opens the studio directly on p1, without going through the bootstrap
        // screen.
        val intent = MasterActivity.createIntent(app, ProjectInfo.Orientation.Portrait, "p1")
        val studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, intent).setup().get()
        assertTrue(settle { studio.masterViewModel.activeProject.value?.id == "p1" })
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // the buttons ignore taps in the first second

        studio.findViewById<View>(R.id.record_start)!!.performClick()
        // If the stream never goes live, the server's log becomes the failure message.
        assertTrue(server.log.readText(), settle { live() })
        assertTrue(settle { studio.findViewById<View>(R.id.record_stop)!!.visibility == View.VISIBLE })

        studio.findViewById<View>(R.id.record_stop)!!.performClick()
        // After stop, the stream key disappears from the stats and the record button is shown
        // again.
        assertTrue(settle { !server.stat().contains("<name>key</name>") })
        assertTrue(studio.findViewById<View>(R.id.record_start)!!.visibility == View.VISIBLE)
    }
}
