package tracking

import BackendServer
import android.content.Intent
import app.screen.NavigationTarget
import app.screen.projects.PhoneProjectsActivity
import framework.logger.LogDispatcher
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Analytics events mirrored to the log, and the remote log sink the app adds at start sending them to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsLogSinkTest {
    companion object {
        private lateinit var server: BackendServer

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = BackendServer.start("127.0.0.1", 0)
            System.setProperty("recngo.api.url", "http://127.0.0.1:${server.port()}${BackendServer.API_PATH}")
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            server.stop()
            System.clearProperty("recngo.api.url")
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun theLogSinkSendsTrackedEventsAndKeepsHighlightedLinesOfNonEmployees() {
        Robolectric.buildActivity(PhoneProjectsActivity::class.java,
            Intent().putExtra("NavigationTarget", NavigationTarget.Projects)).setup()
        LogDispatcher.dispatch("studio", "client address 10.0.0.7", null, true)
        val end = System.currentTimeMillis() + 10_000
        while (server.events().none { it.name == "screen_view" } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        Thread.sleep(300)
        val events = server.events()
        assertTrue(events.any { it.name == "screen_view" && it.type == "SCREEN_VIEW" && it.parameters.contains("user_menu") })
        assertTrue(events.none { it.name.contains("client address") })
    }
}
