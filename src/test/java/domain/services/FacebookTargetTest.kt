/*
 * Drives the real projects activity under Robolectric against FacebookGraphServer, which signs in
 * before each test and answers the Graph calls. One test picks a page through the editor's target
 * screens and checks the edit state that will be saved. The other sets up the RTMP client for a
 * Facebook page and checks that a live video is created for that page and ended on stop. Each test
 * waits by idling the main looper and sleeping in a loop with a 15 s limit.
 */
package domain.services

import FacebookGraphServer
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.screen.NavigationTarget
import app.screen.projects.PhoneProjectsActivity
import com.recngo.release.R
import app.screen.projects.projects.EditProjectPresenter
import app.framework.DI
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.streaming.DefaultRtmpStreamClient
import domain.streaming.SurfaceInputCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** Facebook target selection in the project editor and a stream's live video, with Facebook's servers played by the Graph stand-in. */
@RunWith(RobolectricTestRunner::class)
class FacebookTargetTest {
    /**
     * Started and signed in before each test and stopped after it; its recorded live and ended
     * videos are what the streaming test asserts on.
     */
    private lateinit var graph: FacebookGraphServer

    @Before
    fun signIn() {
        graph = FacebookGraphServer.start()
        graph.signIn()
    }

    @After
    fun tearDown() {
        graph.stop()
        // Clears Koin's global context, so the next test's app starts from a fresh one.
        stopKoin()
    }

    /**
     * Must be assigned before settle runs, because settle reads the activity from it.
     */
    private lateinit var screen: ActivityController<PhoneProjectsActivity>

    /** Runs the main looper (frames included); the router's intents to the projects activity reach it as new intents. */
    private fun settle(until: () -> Boolean) {
        // The loop gives up silently after 15 s, so a condition that never holds shows up as the
        // next assertion failing.
        val end = System.currentTimeMillis() + 15_000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Each activity start the app requests is taken off the shadow's queue and fed back
            // into the same activity, so navigation stays in one controller.
            shadowOf(screen.get()).nextStartedActivity?.let { screen.newIntent(it) }
            Thread.sleep(20)
        }
    }

    /** A user's tap, a moment after the last one (the app's buttons drop taps within a second of each other). */
    private fun tap(view: View) {
        // 1100 ms of looper time passes first, which puts each tap more than a second after the
        // last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        view.performClick()
    }

    /**
     * Collects the text of every TextView under the view, depth first in child order; a null or
     * other view gives an empty list.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun targetSelectionListsTheGroupsAndPagesAndTheEditorKeepsTheChosenPage() {
        // setup() takes the activity through create, start and resume with the Projects target in
        // its intent.
        screen = Robolectric.buildActivity(PhoneProjectsActivity::class.java,
            Intent().putExtra("NavigationTarget", NavigationTarget.Projects)).setup()
        val activity = screen.get()
        val overlay = activity.findViewById<View>(R.id.overlay_container)!!
        // Waits for the projects screen's layout before navigating to the editor.
        settle { activity.findViewById<View>(R.id.left_container) != null }
        activity.navigateTo(NavigationTarget.EditProject(null, false))
        settle { overlay.findViewById<View>(R.id.facebook_target) != null }
        // Position 1 is what the later assertions treat as the Facebook target; selecting it
        // reveals the Facebook section.
        overlay.findViewById<View>(R.id.target_selector)!!.findViewById<Spinner>(R.id.spinner)!!.setSelection(1)
        settle { overlay.findViewById<View>(R.id.facebook_target)!!.isShown }
        tap(overlay.findViewById<View>(R.id.facebook_target)!!)

        // Both lists fill asynchronously, so the wait covers the pages RecyclerView having a child
        // and the group list showing text.
        settle { (activity.findViewById<RecyclerView>(R.id.pages_list)?.childCount ?: 0) > 0 && texts(activity.findViewById(R.id.group_list)).isNotEmpty() }
        assertEquals(listOf("Stand-in Group"), texts(activity.findViewById<View>(R.id.group_list)))
        val pages = activity.findViewById<RecyclerView>(R.id.pages_list)!!
        assertEquals(listOf("Stand-in Page"), texts(pages))
        // Choosing the first page returns to the editor, which is detected by its save button
        // being shown.
        tap(pages.getChildAt(0))

        settle { overlay.findViewById<View>(R.id.save)?.isShown == true }
        assertEquals("Stand-in Page", overlay.findViewById<TextView>(R.id.facebook_target)!!.text.toString())
        // The editor comes back on the Facebook target, with its section shown.
        assertEquals(1, overlay.findViewById<View>(R.id.target_selector)!!.findViewById<Spinner>(R.id.spinner)!!.selectedItemPosition)
        assertTrue(overlay.findViewById<View>(R.id.facebook_config)!!.isShown && !overlay.findViewById<View>(R.id.youtube_config)!!.isShown)
        // The editor's state holds the chosen page (its id and page token) for the project it saves.
        val chosen = activity.getEditState().value!!
        // The cast fails if the edit state holds any other kind of Facebook target.
        val page = chosen.facebookTarget as FacebookService.PageEntry
        assertEquals(EditProjectPresenter.TARGET_FACEBOOK, chosen.targetType)
        assertEquals("300000000000001" to "standin-page-token", page.id to page.pageAccessToken)
    }

    @Test
    @Config(shadows = [SurfaceInputCodec::class])
    fun aStreamToAPageCreatesItsLiveVideoAndStoppingTheStreamEndsIt() {
        // Installs the fake H.264 encoder before the client configures its codecs.
        SurfaceInputCodec.install()
        val client = DI.framework.rtmpClient as DefaultRtmpStreamClient
        // A page target carrying the page id and page token that the server expects in its
        // live-video request.
        val page = StreamingTarget.Facebook(StreamingTarget.Facebook.PostTarget.Page, "Live", "Hello",
            StreamingTarget.Facebook.PostPrivacy.Everyone, "300000000000001", "standin-page-token")
        val project = ProjectInfo("p1", "Live", ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Low, page, null, false, 0, 0L)
        var ready = false
        // Same waiting loop as settle but with no activity to forward intents to, since this test
        // has no screen.
        val wait = { done: () -> Boolean ->
            val end = System.currentTimeMillis() + 15_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }

        // Errors are turned into an AssertionError on whatever thread reports them; the ready flag
        // is set when setup completes.
        client.setup(project, { ready = true }, { throw AssertionError(it.toString()) }, {}, {})
        wait { ready }

        // Each live-video record keeps the video's id first and the target id second; exactly one
        // was created, for the page.
        assertEquals(listOf("300000000000001"), graph.liveVideos.map { it[1] })
        client.stop({}, {})
        wait { graph.endedVideos.isNotEmpty() }
        // Every video created must be ended, in the same order, once the stream stops.
        assertEquals(graph.liveVideos.map { it[0] }, graph.endedVideos)
    }
}
