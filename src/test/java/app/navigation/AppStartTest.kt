/*
 * Starts the app from its bootstrap activity with ACTION_MAIN under Robolectric and follows each
 * activity it starts until none is started. It then checks the landing screen and its project
 * list. Projects are saved through the data source from the Koin container, and start-related
 * preference keys are written directly. Koin is stopped after each test so the next test's
 * application can start it again.
 */
package app.navigation

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.screen.projects.PhoneProjectsActivity
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import utils.UserPreferences

/** A start as a user launches the app (RecngoApp, then BootstrapActivity with ACTION_MAIN), following the started activities. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val prefs = UserPreferences(ApplicationProvider.getApplicationContext()).prefs

    @After
    fun tearDown() = stopKoin()

    /**
     * runBlocking waits for the save, so the projects exist before the app starts.
     */
    private fun store(id: String, lastAired: Long) = runBlocking {
        GlobalContext.get().get<ProjectDataSource>().saveProject(ProjectInfo(id, "Project $id", ProjectInfo.Orientation.Landscape,
            ProjectInfo.Quality.Low, StreamingTarget.Disabled(null), null, false, 0, 1L, lastAired))
    }

    private fun settle(activity: Activity, done: () -> Boolean) {
        // Polls for up to ten seconds, running queued main-looper work between checks. On timeout
        // it returns quietly, leaving the failure to the caller's next step.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Starts the app as the launcher does and follows each started activity; returns the one it lands on. */
    private fun start(): Activity {
        var activity: Activity = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        while (true) {
            val current = activity
            settle(current) { shadowOf(current).peekNextStartedActivity() != null }
            // Unlike the peek above, this call takes the intent. When none was started, the
            // current activity is where the app landed.
            val next = shadowOf(current).nextStartedActivity ?: return current
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }

    private fun listedNames(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.list)!!
        // Only rows currently laid out as children are read.
        settle(activity) { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name)!!.text.toString() }
    }

    @Test
    fun aLaterStartWithoutALastProjectListsTheProjectsNewestAiredFirst() {
        // A stored first start time marks this as a later start.
        prefs.edit().putLong("firstAppStartAt", 1L).commit()
        // Stored out of aired order, so the expected list shows sorting rather than insertion
        // order.
        store("old", 100L)
        store("new", 300L)
        store("mid", 200L)

        val screen = start()

        assertTrue(screen is PhoneProjectsActivity)
        assertEquals(listOf("Project new", "Project mid", "Project old"), listedNames(screen))
    }

    @Test
    fun aLastProjectThatNoLongerExistsLandsOnTheProjectsToo() {
        prefs.edit().putLong("firstAppStartAt", 1L).putString("lastActiveProjectId", "deleted").commit()
        store("kept", 100L)

        val screen = start()

        assertTrue(screen is PhoneProjectsActivity)
        assertEquals(listOf("Project kept"), listedNames(screen))
    }

    @Test
    fun theFirstStartRecordsEqualStartTimesAndTracksAFirstRun() {
        // start() is not called here. The assertions rely on the application created for the test
        // having recorded the start times.
        assertTrue(prefs.getLong("firstAppStartAt", 0L) > 0L)
        assertEquals(prefs.getLong("firstAppStartAt", 0L), prefs.getLong("lastAppStartAt", -1L))
        assertTrue(ShadowLog.getLogsForTag("SYSTEM").any { it.msg.startsWith("first_run") })
    }
}
