package app.screen.master

import BackendServer
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.navigation.BootstrapActivity
import com.recngo.release.R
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The studio as a user reaches it: a first start through BootstrapActivity, then its views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StudioTest {
    companion object {
        private lateinit var server: BackendServer

        @JvmStatic @BeforeClass
        fun startBackend() {
            server = BackendServer.start("127.0.0.1", 0)
            System.setProperty("recngo.api.url", "http://127.0.0.1:${server.port()}${BackendServer.API_PATH}")
            System.setProperty("recngo.news.url", "http://127.0.0.1:${server.port()}${BackendServer.NEWS_PATH}")
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            server.stop()
            System.clearProperty("recngo.api.url")
            System.clearProperty("recngo.news.url")
        }
    }

    @After
    fun tearDown() = stopKoin()

    private fun settle(timeoutMs: Long = 20_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return until()
    }

    /** Launcher start with the host's camera; returns the activity the start lands on. */
    private fun start(): MasterActivity {
        HostCamera.install()
        ShadowChoreographer.setPaused(true)
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        var next: Intent? = null
        settle { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
        assertEquals("app.screen.master.MasterActivity\$Portrait", next!!.component!!.className)
        val studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, next).setup().get()
        settle { studio.masterViewModel.activeProject.value != null }
        return studio
    }

    private fun item(studio: Activity, name: String): View? =
        studio.findViewById<RecyclerView>(R.id.list)?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }
        }

    @Test
    fun firstStartOpensTheStudioOnTheDemoProject() {
        val studio = start()
        val project = studio.masterViewModel.activeProject.value!!
        assertEquals("project-quickstart" to "DEMO project", project.id to project.name)
        assertTrue(settle { project.sources.all { item(studio, it.name) != null } })
    }

    @Test
    fun studioRegistersWithTheBackendAndShowsThePinItReturned() {
        val api = app.framework.DI.framework.api
        var loggedIn = false
        api.register("studio@example.org", "Secret123", false, callbacks.ApiCallback({
            api.login("studio@example.org", "Secret123", callbacks.SuccessCallback({ loggedIn = true }, {}))
        }, {}))
        assertTrue(settle { loggedIn })
        val studio = start()
        assertTrue(settle { server.account("studio@example.org").studio != null })
        val list = studio.findViewById<RecyclerView>(R.id.list)!!
        settle { list.childCount == 3 }
        list.getChildAt(2).performClick()
        val pin = { studio.findViewById<TextView>(R.id.studio_pin)?.text?.toString() }
        assertTrue(settle { pin() == server.account("studio@example.org").studio.pin })
    }
}
