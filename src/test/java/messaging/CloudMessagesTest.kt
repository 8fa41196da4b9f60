package messaging

import BackendServer
import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import app.interactor.AccountInteractor
import app.screen.NavigationTarget
import app.screen.projects.PhoneProjectsActivity
import callbacks.ApiCallback
import com.recngo.release.R
import com.google.firebase.messaging.RemoteMessage
import framework.analytics.MessagingService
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Cloud messages as the messaging service receives them, and the push token sent to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudMessagesTest {
    companion object {
        private lateinit var server: BackendServer

        /** Before the app is created, so its API client is pointed at the stand-in. */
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

    private fun settle(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun receive(vararg data: Pair<String, String>): Dialog {
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildService(MessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf(*data)).build())
        settle { ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun eachMessageKindShowsItsDialogInTheForegroundActivity() {
        val activity = Robolectric.buildActivity(PhoneProjectsActivity::class.java,
            Intent().putExtra("NavigationTarget", NavigationTarget.Projects)).setup().get()
        settle { activity.supportFragmentManager.findFragmentById(R.id.left_container) != null }

        val info = receive("type" to "info", "title" to "Maintenance", "message" to "Back at noon")
        assertTrue(texts(info.window!!.decorView).containsAll(listOf("Maintenance", "Back at noon", "Close")))

        val link = receive("type" to "url", "title" to "New tutorial", "message" to "Watch it", "url" to "https://example.test/t")
        assertTrue(texts(link.window!!.decorView).containsAll(listOf("New tutorial", "Watch it", "Open")))
        (link as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://example.test/t", shadowOf(activity).nextStartedActivity.dataString)

        val offer = receive("type" to "subscriptions", "title" to "Go Pro", "message" to "Half price")
        assertTrue(texts(offer.window!!.decorView).containsAll(listOf("Go Pro", "Half price", "Open")))
    }

    @Test
    fun thePushTokenReachesTheBackendOnce() {
        // The host grants the app's install-time permissions, as Android does (the store login checks INTERNET).
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.INTERNET)
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // Before a login the token can't be sent; after it, it is sent once and then kept.
        service.onNewToken("push-1")
        DI.framework.api.register("fan@example.test", "secret1", false, ApiCallback({}, {}))
        settle { server.account("fan@example.test") != null }
        fun login() {
            var done = false
            AccountInteractor(DI.framework).login("fan@example.test", "secret1").onSuccess { done = true }.run()
            settle { done }
        }
        login()
        settle { server.pushTokens("fan@example.test").isNotEmpty() }
        Thread.sleep(200)
        service.onNewToken("push-1")
        login()
        Thread.sleep(300)
        assertEquals(setOf("push-1"), server.pushTokens("fan@example.test"))
        assertEquals(1, server.account("fan@example.test").pushTokenPosts)
    }
}
