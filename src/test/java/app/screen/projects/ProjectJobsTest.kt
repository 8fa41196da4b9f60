/*
 * Robolectric tests that drive project jobs through the projects screen's list, row menu, overlay
 * form and dialogs, then check what the ProjectDataSource has stored. Projects are seeded with
 * store() or saveProject before open(). listed() reads the names in the rows on screen, and
 * overlay() returns the view of whatever fragment occupies the overlay container. Every wait goes
 * through settle(); the backend runs for the whole class and Koin is stopped after each test. One
 * test grants an entitlement by writing into the store manager's private map, and another holds
 * the database's transaction thread with a latch to save while it is busy.
 */
package app.screen.projects

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.framework.DI
import app.screen.projects.projects.EditProjectFragment
import app.screen.projects.ProjectsScreen.idle
import app.screen.projects.ProjectsScreen.loggedIn
import app.screen.projects.ProjectsScreen.open
import app.screen.projects.ProjectsScreen.settle
import app.screen.projects.ProjectsScreen.string
import app.screen.projects.ProjectsScreen.tap
import com.recngo.release.R
import domain.cache.db.model.AppDatabase
import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.services.StoreManagerApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

/** The project jobs of the projects screen (create, edit, delete, duplicate, PIN), as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class ProjectJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = ProjectsScreen.stopBackend()
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * A getter, so each use asks the running test's Koin rather than one kept from an earlier
     * test.
     */
    private val projects get() = GlobalContext.get().get<ProjectDataSource>()

    private fun stored() = runBlocking { projects.getAllProjects() }

    /**
     * Seeds a landscape, low-quality project with streaming disabled, whose id is p- followed by
     * the name, so names seeded in one test must differ.
     */
    private fun store(name: String) = runBlocking {
        projects.saveProject(ProjectInfo("p-$name", name, ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Low,
            StreamingTarget.Disabled(null), null, false, 0, 1L, 10L))
    }

    /**
     * Reads only the rows the RecyclerView has laid out, not every adapter item, so rows out of
     * view are not listed.
     */
    private fun listed(screen: ProjectsActivity): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.list)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name)!!.text.toString() }
    }

    private fun overlay(screen: ProjectsActivity): View? = screen.supportFragmentManager.findFragmentById(R.id.overlay_container)?.view

    /**
     * Waits for a row to appear, then taps the first row's edit button; the wait's result is not
     * checked, so an empty list makes the !! throw.
     */
    private fun openRowMenu(screen: ProjectsActivity) {
        settle { listed(screen).isNotEmpty() }
        tap(screen.findViewById<RecyclerView>(R.id.list)!!.getChildAt(0).findViewById<View>(R.id.edit)!!)
    }

    @Test
    fun aCreatedProjectsTargetIsEditedToCustomRtmpAndSaved() {
        loggedIn("ann@example.org")
        // Reflection puts an EntitlementInfo for FeatureCustomRTMPTarget straight into the store
        // manager's private entitlements map before the screen opens.
        @Suppress("UNCHECKED_CAST") // the test's own purchase: the custom RTMP feature
        (DI.framework.storeManager.javaClass.getDeclaredField("entitlements").apply { isAccessible = true }.get(DI.framework.storeManager)
            as MutableMap<Any, Any>)[StoreManagerApi.Entitlement.FeatureCustomRTMPTarget] =
            StoreManagerApi.EntitlementInfo(StoreManagerApi.Entitlement.FeatureCustomRTMPTarget, true, null)
        val screen = open()

        tap(screen.findViewById<View>(R.id.create)!!)
        assertTrue(settle { overlay(screen) != null })
        // The condition never holds, so this just runs the wait for its full length.
        settle(1000) { false } // the form fills itself in once the stored projects are read
        overlay(screen)!!.findViewById<EditText>(R.id.name)!!.setText("Concert")
        overlay(screen)!!.findViewById<View>(R.id.target_selector)!!.findViewById<Spinner>(R.id.spinner)!!.setSelection(3)
        // Lets the spinner's selection take effect before the form is saved.
        idle()
        tap(overlay(screen)!!.findViewById<View>(R.id.save)!!)
        assertTrue(ProjectsScreen.screenTexts().toString(), settle { listed(screen) == listOf("Concert") && overlay(screen) == null })

        openRowMenu(screen)
        clickText(string(R.string.projects_edit_options_popup_edit))
        assertTrue(settle { overlay(screen)?.findViewById<EditText>(R.id.name)?.text?.toString() == "Concert" })
        // Index 2 is the choice under which the custom RTMP URL and stream key fields are filled
        // in below and a Custom target is stored.
        overlay(screen)!!.findViewById<View>(R.id.target_selector)!!.findViewById<Spinner>(R.id.spinner)!!.setSelection(2)
        idle()
        overlay(screen)!!.findViewById<EditText>(R.id.custom_rtmp_url)!!.setText("rtmp://127.0.0.1/live")
        overlay(screen)!!.findViewById<EditText>(R.id.custom_stream_key)!!.setText("key-1")
        tap(overlay(screen)!!.findViewById<View>(R.id.save)!!)

        // Saving is asynchronous, so the stored project is polled until its target becomes Custom.
        assertTrue(settle { stored().singleOrNull()?.target is StreamingTarget.Custom })
        val target = stored().single().target as StreamingTarget.Custom
        assertEquals("rtmp://127.0.0.1/live" to "key-1", target.rtmpUrl to target.streamKey)
        assertEquals("Concert", stored().single().name)
    }

    @Test
    fun renamingAHighYouTubeProjectKeepsItsQualityAndTarget() {
        loggedIn("dan@example.org")
        runBlocking { projects.saveProject(ProjectInfo("p-show", "Show", ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.High,
            StreamingTarget.YouTube("yt-key"), null, false, 0, 1L, 10L)) }
        val screen = open()

        openRowMenu(screen)
        clickText(string(R.string.projects_edit_options_popup_edit))
        assertTrue(settle { overlay(screen)?.findViewById<EditText>(R.id.name)?.text?.toString() == "Show" })
        idle()
        // The quality selector must show the high-quality label, taken from the stored project.
        assertTrue(string(R.string.streaming_quality_high) in ProjectsScreen.texts(overlay(screen)!!.findViewById(R.id.quality_selector)))
        overlay(screen)!!.findViewById<EditText>(R.id.name)!!.setText("Show 2")
        tap(overlay(screen)!!.findViewById<View>(R.id.save)!!)

        assertTrue(ProjectsScreen.screenTexts().toString(), settle { stored().single().name == "Show 2" })
        // Renaming must leave both quality and target exactly as stored.
        assertEquals(ProjectInfo.Quality.High to StreamingTarget.YouTube("yt-key"), stored().single().quality to stored().single().target)
    }

    @Test
    fun aProjectSavedWhileTheDatabaseIsBusyIsStored() {
        loggedIn("eve@example.org")
        val screen = open()
        tap(screen.findViewById<View>(R.id.create)!!)
        assertTrue(settle { overlay(screen) != null })
        settle(1000) { false }
        overlay(screen)!!.findViewById<EditText>(R.id.name)!!.setText("Late")
        overlay(screen)!!.findViewById<View>(R.id.target_selector)!!.findViewById<Spinner>(R.id.spinner)!!.setSelection(3)
        idle()
        val busy = CountDownLatch(1) // another write holds the database's transaction thread
        // The task blocks the transaction executor until the latch opens, so any write queued
        // behind it waits.
        GlobalContext.get().get<AppDatabase>().transactionExecutor.execute { busy.await() }

        tap(overlay(screen)!!.findViewById<View>(R.id.save)!!)
        // The form has to close while the write is still blocked; only then is the latch released,
        // and the project must still end up stored.
        assertTrue(settle { overlay(screen) == null })
        busy.countDown()

        assertTrue(settle { stored().map { it.name } == listOf("Late") })
    }

    @Test
    fun theRowMenuDeletesAProject() {
        loggedIn("bob@example.org")
        // Seeded before the screen opens so the list shows it on load.
        store("Rehearsal")
        val screen = open()

        openRowMenu(screen)
        clickText(string(R.string.projects_delete))

        assertTrue(settle { stored().isEmpty() && listed(screen).isEmpty() })
    }

    @Test
    fun theRowMenuDuplicatesAProject() {
        loggedIn("cid@example.org")
        store("Rehearsal")
        val screen = open()

        openRowMenu(screen)
        clickText(string(R.string.projects_edit_options_popup_duplicate))

        // Sorted, so the check holds whatever order the rows are in; the copy gets the original
        // name with " (copy)" appended.
        assertTrue(settle { listed(screen).sorted() == listOf("Rehearsal", "Rehearsal (copy)") })
        // Two distinct ids, so the duplicate is stored as a new project rather than over the
        // original.
        assertEquals(2, stored().map { it.id }.toSet().size)
    }

    @Test
    fun thePinDialogRefusesAShortPin() {
        val screen = open()

        tap(screen.findViewById<View>(R.id.external_camera)!!)
        val dialog = ShadowDialog.getLatestDialog()!!
        val pin = dialog.findViewById<EditText>(R.id.pin_enter)!!
        val connect = dialog.findViewById<View>(R.id.pin_enter_connect)!!
        // The connect button stays disabled for a four-digit PIN and is enabled for an eight-digit
        // one.
        pin.setText("1234")
        assertFalse(connect.isEnabled)
        pin.setText("12345678")
        assertTrue(connect.isEnabled)
    }

    @Test
    fun theInstantProjectsButtonsAskALoggedOutUserToLogInAndStartAStudioInTheEditor() {
        // No loggedIn call, so the screen opens with no session.
        val screen = open()
        val instant = screen.findViewById<View>(R.id.instant_project_container)!!

        tap(instant.findViewById<View>(R.id.external_start)!!)
        assertTrue(settle { string(R.string.projects_external_camera_login_required_title) in ProjectsScreen.screenTexts() })
        tap(instant.findViewById<View>(R.id.studio_start)!!)
        // The studio button opens the project editor in the overlay even without a session.
        assertTrue(settle { screen.supportFragmentManager.findFragmentById(R.id.overlay_container) is EditProjectFragment })
    }
}
