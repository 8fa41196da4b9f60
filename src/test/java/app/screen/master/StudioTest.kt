/*
 * Robolectric tests that drive the studio the way a launcher start reaches it, against one backend
 * that ProjectsScreen starts for the whole class. Each test goes through start(), directly or
 * after logging in through loggedInStudioAddingASource. start() fakes the host camera and a video
 * track for the demo clip, follows BootstrapActivity's started intent into
 * MasterActivity.Portrait, and waits for the active project. Almost every check polls through
 * settle(), which advances the main looper in small slices while real time passes, because the
 * views, the view model and the backend update asynchronously. After each test, tearDown stops the
 * studio's remote server and Koin so the next start begins from scratch.
 */
package app.screen.master

import androidx.fragment.app.FragmentManager
import app.screen.NavigationTarget
import app.screen.layers.LayerEditorFragment
import domain.cache.db.model.ProjectDataSource
import domain.model.LayerItemInfo
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import android.view.ViewGroup
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaFormat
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
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** The studio as a user reaches it: a first start through BootstrapActivity, then its views and the layer editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StudioTest {
    companion object {
        /**
         * A getter rather than a stored value, so each access reads whatever backend startBackend
         * created for this class.
         */
        private val server get() = app.screen.projects.ProjectsScreen.backend

        /**
         * Runs once per class, so accounts and settings on the backend carry over between tests;
         * the tests that log in each use a different account.
         */
        @JvmStatic @BeforeClass fun startBackend() = app.screen.projects.ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = app.screen.projects.ProjectsScreen.stopBackend()
    }

    @After
    fun tearDown() {
        // The studio's camera server closes with the test (the app's few ports would run out).
        app.framework.DI.framework.remoteServer.stop()
        // Runs after the server stop above, so that stop still reaches this test's objects;
        // clearing the global Koin context leaves nothing for the next test to inherit.
        stopKoin()
    }

    /**
     * Returns the last check of [until] instead of throwing, so a timeout is false; callers that
     * ignore the result just go on. Each round idles 20 ms of looper time and sleeps 20 ms of real
     * time, so the default 20 000 ms allows at most about 1000 rounds.
     */
    private fun settle(timeoutMs: Long = 20_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked first, so one that already holds returns at once without
        // idling.
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        // A condition that became true during the last sleep still counts, even past the deadline.
        return until()
    }

    /** Launcher start with the host's camera; returns the activity the start lands on. */
    private fun start(): MasterActivity {
        HostCamera.install()
        // The host's MediaExtractor knows no media: the demo clip gets one video track.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Uses the same android.resource URI as the picked video later in the tests, so the fake
        // track answers for both.
        val clip = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.videoplayback}"))
        // KEY_DURATION is in microseconds: 1_000_000 gives a one-second clip of 640x360 AVC.
        val format = MediaFormat.createVideoFormat("video/avc", 640, 360).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }
        // The track carries a format but an empty sample array.
        ShadowMediaExtractor.addTrack(clip, format, ByteArray(0))
        // Set before any activity is built, so bootstrap and studio both run with the
        // choreographer paused.
        ShadowChoreographer.setPaused(true)
        // setup() takes bootstrap through create, start and resume; it starts the next screen
        // later, so the intent is awaited below.
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the first non-null one is kept
        // in [next] rather than read a second time.
        settle { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
        // With the tall w400dp-h1600dp screen from @Config, the start must land on the Portrait
        // variant.
        assertEquals("app.screen.master.MasterActivity\$Portrait", next!!.component!!.className)
        // Builds the studio from bootstrap's own intent, so it receives whatever extras bootstrap
        // put in it.
        val studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, next).setup().get()
        settle { studio.masterViewModel.activeProject.value != null }
        // The app's buttons drop clicks within their first second of uptime (ClickGate).
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return studio
    }

    /**
     * Searches only the rows currently attached to R.id.list and matches the R.id.name text
     * exactly, so a row that is not laid out yet gives null; callers therefore poll with settle.
     */
    private fun item(studio: Activity, name: String): View? =
        studio.findViewById<RecyclerView>(R.id.list)?.let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }
        }

    @Test
    fun firstStartOpensTheStudioOnTheDemoProject() {
        val studio = start()
        val project = studio.masterViewModel.activeProject.value!!
        // Compares id and name as a pair, so one assertion covers both.
        assertEquals("project-quickstart" to "DEMO project", project.id to project.name)
        // Every source of the project needs a visible row; with no sources, all() would hold at
        // once.
        assertTrue(settle { project.sources.all { item(studio, it.name) != null } })
        assertEquals("DEMO project", studio.findViewById<TextView>(R.id.title)!!.text.toString())
    }

    @Test
    fun theStudiosDrawerShowsAboutAndTheUpdateNotice() {
        // Logs in before start(), so bootstrap finds a signed-in user.
        app.screen.projects.ProjectsScreen.loggedIn("update@example.org")
        // No version code reaches Long.MAX_VALUE, so the backend must report this build as too
        // old.
        server.setMinimumVersionCode(Long.MAX_VALUE)
        try {
            val studio = start()
            // Re-reads every open window on each call, because the update notice appears some time
            // after the start.
            val titles = { app.screen.projects.windows().flatMap { app.screen.projects.ProjectsScreen.texts(it) } }
            assertTrue(settle { studio.getString(R.string.force_update_title) in titles() })
            // Triggers the drawer's about entry directly, as a tap on it would, without opening
            // the drawer.
            studio.findViewById<com.google.android.material.navigation.NavigationView>(R.id.main_nav_view)!!.menu.performIdentifierAction(R.id.about, 0)
            assertTrue(settle { studio.supportFragmentManager.fragments.any { it is app.screen.InfoDialogFragment } })
        } finally {
            // The backend is shared by the whole class, so without this reset every later start
            // would also get the update notice.
            server.setMinimumVersionCode(0)
        }
    }

    @Test
    fun addedLocalVideoBecomesTheCurrentSourceWhenSelected() {
        val studio = start()
        val list = studio.findViewById<RecyclerView>(R.id.list)!!
        // Waits for the three rows. The result is ignored; if a third row never appears,
        // getChildAt(2) is null and the click below fails.
        settle { list.childCount == 3 }
        // The third row opens the add-source panel, as the wait for R.id.local_video shows.
        list.getChildAt(2).performClick()
        settle { studio.findViewById<View>(R.id.local_video) != null }
        // The demo project holds a camera already: the panel offers no other.
        assertTrue(settle { studio.findViewById<View>(R.id.local_camera)!!.visibility != View.VISIBLE })
        studio.findViewById<View>(R.id.local_video)!!.performClick()
        // Pops started intents and skips permission requests, so the file pick is found even when
        // a permission prompt comes first; if none is left, first() throws.
        val pick = generateSequence { shadowOf(studio).nextStartedActivity }
            .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        val video = "android.resource://${studio.packageName}/${R.raw.videoplayback}"
        // Answers the pick as the chooser would, with the clip URI that the fake extractor track
        // belongs to.
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse(video)))
        // Re-reads the active project on each call; a local video's source id starts with
        // "local-video-".
        val added = { studio.masterViewModel.activeProject.value!!.sources.firstOrNull { it.id.startsWith("local-video-") } }
        assertTrue(settle { added() != null && item(studio, added()!!.name) != null })
        item(studio, added()!!.name)!!.performClick()
        // The switch request must target the new source's id.
        assertTrue(settle { studio.masterViewModel.sourceSwitchAction.value?.to?.id == added()!!.id })
        // Muting the video silences its sound.
        val source = GlobalContext.get().get<domain.source.SourceApi>().createSource(added()!!, 0, 0) as localvideo.FileVideoSource
        source.setMuted(true)
        assertTrue(source.audioSource.isMuted())
    }

    @Test
    fun sourceIsRenamedAndDeletedFromItsSettings() {
        val studio = start()
        // The demo project's video source is the one whose id starts with "demo-video".
        val video = studio.masterViewModel.activeProject.value!!.sources.first { it.id.startsWith("demo-video") }
        settle { item(studio, video.name) != null }
        item(studio, video.name)!!.findViewById<View>(R.id.options)!!.performClick()
        settle { studio.findViewById<View>(R.id.edit_image) != null }
        // Records the latest dialog before clicking, so the wait can tell a new rename dialog from
        // one already shown. After the positive button it idles one second so posted work runs
        // before the caller checks.
        fun rename(text: String): AlertDialog {
            val before = ShadowDialog.getLatestDialog()
            studio.findViewById<View>(R.id.edit_image)!!.performClick()
            settle { ShadowDialog.getLatestDialog() !== before && ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.input) != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.input)!!.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.performClick()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            return dialog
        }
        val stored = { studio.masterViewModel.activeProject.value!!.sources.firstOrNull { it.id == video.id } }
        rename("") // an empty name is no name: nothing changes
        // Read without settle: the one-second idle inside rename() has already let any change
        // land.
        assertEquals(video.name, stored()?.name)
        // The rename dialog is kept so the wait below can tell the delete confirmation apart from
        // it.
        val rename = rename("Clip")
        assertTrue(settle { stored()?.name == "Clip" })
        assertTrue(settle { item(studio, "Clip") != null })
        studio.findViewById<View>(R.id.delete)!!.performClick()
        // Waits for a dialog other than the rename one; the result is ignored.
        settle { ShadowDialog.getLatestDialog() !== rename }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)!!.performClick()
        // A null lookup means the source is gone from the active project.
        assertTrue(settle { stored() == null })
    }

    /** Signs up and logs in as [email], starts the studio and opens its add-source panel (after [before]). */
    private fun loggedInStudioAddingASource(email: String, before: () -> Unit = {}): MasterActivity {
        val api = app.framework.DI.framework.api
        var loggedIn = false
        // Login runs only from the registration's success callback. Both failure callbacks are
        // empty, so a failed step shows only as the timeout below.
        api.register(email, "Secret123", false, callbacks.ApiCallback({
            api.login(email, "Secret123", callbacks.SuccessCallback({ loggedIn = true }, {}))
        }, {}))
        assertTrue(settle { loggedIn })
        val studio = start()
        // The backend holds a studio for the account only once the started studio has registered
        // itself.
        assertTrue(settle { server.account(email).studio != null })
        // Runs after registration but before the add-source panel is opened.
        before()
        val list = studio.findViewById<RecyclerView>(R.id.list)!!
        settle { list.childCount == 3 }
        list.getChildAt(2).performClick()
        return studio
    }

    @Test
    fun studioRegistersWithTheBackendAndShowsThePinItReturned() {
        val studio = loggedInStudioAddingASource("studio@example.org")
        val pin = { studio.findViewById<TextView>(R.id.studio_pin)?.text?.toString() }
        // The PIN on screen must equal the PIN the backend stored for this account's studio.
        assertTrue(settle { pin() == server.account("studio@example.org").studio.pin })
    }

    @Test
    fun anUnsubscribedUserAddingARemoteCameraGetsTheSubscriptionDialog() {
        // Every call on a proxy built with this handler returns null, so the logger, storage and
        // tracker passed to the client do nothing.
        val inert = java.lang.reflect.InvocationHandler { _, _, _ -> null }
        fun <T> inert(type: Class<T>) = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type), inert))
        val phone = domain.streaming.DefaultRemoteClient(org.robolectric.RuntimeEnvironment.getApplication(), inert(framework.logger.Logger::class.java),
            inert(domain.services.DeviceStorage::class.java), inert(tracking.AnalyticsTracker::class.java))
        // A phone joins the running studio before its add-source panel opens.
        val studio = loggedInStudioAddingASource("cams@example.org") {
            // Connects over loopback to the first port in StreamingComponents.ports under the id
            // "phone-7".
            phone.connect("127.0.0.1", domain.streaming.StreamingComponents.ports[0], "phone-7", {}, {})
            // The camera must be listed by the studio's server before the panel opens.
            assertTrue(settle { app.framework.DI.framework.remoteServer.getAvailableCameras()?.any { it.id == "phone-7" } == true })
        }
        // Looks the fragment up again on each call, since the panel is added asynchronously.
        val adding = { studio.supportFragmentManager.fragments.firstNotNullOfOrNull { it as? app.screen.master.sources.AddSourceFragment } }
        try {
            val panel = { adding()?.view?.findViewById<ViewGroup>(R.id.sources) }
            val offered = { panel()?.let { (0 until it.childCount).map(it::getChildAt) }?.firstOrNull() }
            // The panel's rows are read only once its view lifecycle is RESUMED.
            assertTrue(settle { adding()?.viewLifecycleOwner?.lifecycle?.currentState == androidx.lifecycle.Lifecycle.State.RESUMED })
            assertTrue(settle { offered() != null })
            offered()!!.performClick()
            assertTrue(settle { studio.supportFragmentManager.findFragmentByTag(
                app.screen.projects.subscription.SubscriptionRequiredDialog.TAG) != null })
            // Checked right after the dialog appears: the camera must not have been added.
            assertTrue(studio.masterViewModel.activeProject.value!!.sources.none { it.id == "phone-7" })
        } finally {
            // Disconnects even if an assertion fails, so the connection ends with the test.
            phone.disconnect()
        }
    }

    /**
     * Depth-first search through the fragments and their child managers; returns the first
     * LayerEditorFragment it finds, or null.
     */
    private fun editor(fm: FragmentManager): LayerEditorFragment? = fm.fragments.firstNotNullOfOrNull {
        it as? LayerEditorFragment ?: editor(it.childFragmentManager)
    }

    @Test
    fun aTextItemAddedInTheEditorIsSavedWithTheLayer() {
        val studio = start()
        // Edits the project's last layer; its item count before the edit is the baseline for the
        // checks below.
        val layer = studio.masterViewModel.activeProject.value!!.layers.last()

        studio.masterViewModel.navigate(NavigationTarget.Master.LayerEditor(layer.id))
        assertTrue(settle { editor(studio.supportFragmentManager)?.view != null })
        val fragment = editor(studio.supportFragmentManager)!!
        val view = fragment.requireView()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // buttons take clicks a second after start
        view.findViewById<View>(R.id.add_item)!!.performClick()
        view.findViewById<View>(R.id.add_text_item)!!.performClick()
        val list = view.findViewById<RecyclerView>(R.id.items_list)!!
        // One more row than the layer had means the new text item is listed.
        assertTrue(settle { list.childCount == layer.items.size + 1 })
        // Selects the new, last row only when adding did not already select an item.
        if (fragment.selectedItem.value == null) list.getChildAt(list.childCount - 1).performClick()

        // The property rows come from the item editor, a child fragment of the layer editor.
        val rows = { fragment.childFragmentManager.findFragmentById(R.id.item_editor)?.view?.findViewById<ViewGroup>(R.id.item_properties) }
        assertTrue(settle { rows() != null })
        // Takes the row titled "Text" that has a value view.
        val textRow = rows()!!.let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.title)?.text == "Text" && it.findViewById<View>(R.id.value) != null }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        textRow.performClick()
        assertTrue(settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }) // a bottom sheet of the studio is the latest before
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText("Live tonight")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The result is ignored; the storage check below is the real assertion.
        settle { (fragment.selectedItem.value as? LayerItemInfo.LayerItemText)?.text?.text == "Live tonight" }

        view.findViewById<View>(R.id.save_or_close)!!.performClick()
        view.findViewById<View>(R.id.save)!!.performClick()

        fun texts(items: List<LayerItemInfo>) = items.mapNotNull { (it as? LayerItemInfo.LayerItemText)?.text?.text }
        val projects = GlobalContext.get().get<ProjectDataSource>()
        val id = studio.masterViewModel.activeProject.value!!.id
        // Reads the stored project through ProjectDataSource on each poll, so it checks what was
        // persisted, not only the view model.
        assertTrue(settle { "Live tonight" in texts(runBlocking { projects.getProject(id)!! }.layers.first { it.id == layer.id }.items) })
        // The view model's copy of the layer must also have exactly one more item.
        assertEquals(layer.items.size + 1, studio.masterViewModel.activeProject.value!!.layers.first { it.id == layer.id }.items.size)
    }
}
