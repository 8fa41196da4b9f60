/*
 * Robolectric tests that drive the layer list on the app's real Koin graph and database, then read
 * the stored project back to check each change. LayerListHostActivity hosts the fragment with a
 * renderer, the Koin-provided MasterViewModel and the subscription dialog. open() registers a back
 * camera, builds that host and selects a project. waitFor() pumps the main looper and sleeps until
 * a condition on stored or view-model state holds, then idles compose. forgetEarlierKoin() runs
 * before each test and tearDown() stops Koin after it, so compose resolves objects from the
 * running test's Koin; the edit-mode test instead launches the full MasterActivity with frames
 * paused and undoes that in its finally block.
 */
package app.screen.master.layers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.geometry.Offset
import androidx.fragment.app.FragmentActivity
import app.screen.NavigationTarget
import app.screen.master.MasterActivity
import app.screen.master.MasterViewModel
import app.screen.projects.subscription.SubscriptionRequiredDialog
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import domain.streaming.render.DefaultRenderer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.compose.LocalKoinApplication
import org.koin.compose.LocalKoinScope
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import rendering.RendererContract
import java.util.concurrent.TimeUnit
import utils.RendererHost

/** The studio's part the layer list needs: its renderer, the shared MasterViewModel and the subscription dialog. */
class LayerListHostActivity : FragmentActivity(), RendererHost, SubscriptionRequiredDialog.OnSubscribeListener {
    /**
     * Built on the first getRenderer() call rather than during construction; the activity itself
     * is passed for both constructor arguments.
     */
    private val studioRenderer by lazy { DefaultRenderer(this, this) }
    /**
     * Resolved from Koin by the viewModel() delegate on first access; the tests reach it directly
     * to prepare and select projects and to set isEditing.
     */
    val masterViewModel: MasterViewModel by viewModel()
    override fun getRenderer(): RendererContract = studioRenderer
    /**
     * Subscribing does nothing here; the tests only check that the dialog gets shown.
     */
    override fun onSubscribe() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // Only SubscriptionRequired targets are acted on, showing the dialog that the third test
        // looks up by its TAG; every other navigation event is ignored.
        masterViewModel.navigationEvents.observe(this) {
            if (it is NavigationTarget.SubscriptionRequired) SubscriptionRequiredDialog.show(this, it.withLoginRequired)
        }
        // No layout is set, so the fragment goes into the window's content root; commitNow
        // attaches it synchronously, so it exists when Robolectric's setup() returns.
        supportFragmentManager.beginTransaction().add(android.R.id.content, LayerListFragment()).commitNow()
    }
}

/** The layer list (J27) on the app's own Koin, database and MasterViewModel. */
@RunWith(RobolectricTestRunner::class)
class LayerListFragmentTest {
    /**
     * The rule launches no activity of its own; its finders work on whatever composition the
     * activity built by the test shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set at the start of every test from the current Koin, because each test runs with a new
     * Koin; stored() reads through it.
     */
    private lateinit var projects: ProjectDataSource

    /**
     * Stops the Koin started for this test's application, so the next test can start its own.
     */
    @After fun tearDown() { org.koin.core.context.stopKoin() }

    /** koin-compose keeps the first Koin it saw in its composition locals' defaults; each test starts a new app and Koin. */
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    @Before fun forgetEarlierKoin() {
        // Reads the private defaultValueHolder of CompositionLocal by reflection. The loop below
        // swaps the lazy delegate inside each holder for a new lazy that asks GlobalContext on
        // first read. As a result, LocalKoinScope yields the running Koin's root scope and
        // LocalKoinApplication the running Koin itself.
        val holderField = CompositionLocal::class.java.getDeclaredField("defaultValueHolder").apply { isAccessible = true }
        for (local in listOf(LocalKoinApplication, LocalKoinScope)) {
            val holder = holderField.get(local)
            holder.javaClass.getDeclaredField("current\$delegate").apply { isAccessible = true }
                .set(holder, lazy { if (local === LocalKoinScope) GlobalContext.get().scopeRegistry.rootScope else GlobalContext.get() })
        }
    }

    /**
     * Polls for up to 10 seconds of wall time: each round runs the main looper's due tasks, then
     * sleeps 20 ms so background work such as database writes can finish. A condition already true
     * returns after one compose idle; a timeout throws IllegalStateException naming what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }

    /**
     * Blocks on the data source; the !! makes a missing project throw instead of returning null.
     */
    private fun stored(id: String) = runBlocking { projects.getProject(id)!! }

    private fun open(projectId: String): LayerListHostActivity {
        // a device with a back camera, for the demo project's camera source
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        // setup() runs the activity through create, start and resume, so the fragment is in place
        // before a project is selected.
        val activity = Robolectric.buildActivity(LayerListHostActivity::class.java).setup().get()
        // The project is prepared and then selected, and the wait holds until the view model's
        // project carries this id, so the list has content before any tap.
        activity.masterViewModel.prepareProject(projectId)
        activity.masterViewModel.selectProject(projectId)
        waitFor("project shown") { activity.masterViewModel.project.value?.id == projectId }
        return activity
    }

    /** Clicks the entry with [text] in the popup menu shown last. */
    private fun clickPopupEntry(text: String) {
        compose.waitForIdle()
        // Depth-first search for the first TextView whose text equals the wanted string exactly; a
        // view that is not a group ends its branch.
        fun find(v: View): View? = if (v is TextView && v.text == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Looks only in the popup window Robolectric recorded last, so an earlier popup's entries
        // cannot match.
        var entry: View? = find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        // The matching label may not be clickable itself, so the search climbs parents until one
        // has a click listener; if none does, or no label matched, the !! below throws.
        while (entry != null && !entry.hasOnClickListeners()) entry = entry.parent as? View
        entry!!.performClick()
        compose.waitForIdle()
    }

    @Test
    fun demoProjectLayersArePastedEditedToggledReorderedAndDeletedInTheStoredProject() {
        projects = GlobalContext.get().get()
        runBlocking { GenerateDemoProjectsUseCaseImpl(RuntimeEnvironment.getApplication(), projects).createNewDemoProject() }
        val id = "project-quickstart"
        val activity = open(id)
        fun layers() = stored(id).layers
        // The demo layer is the last stored layer of the generated quickstart project.
        val demo = layers().last()
        assertEquals("Demo layer", demo.name)

        // add a text layer: copy the demo layer, then the add row offers pasting it
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        clickPopupEntry("Copy")
        // The add row is the last clickable node in the list.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        clickPopupEntry("Paste layer")
        // The generated project holds two layers, the watermark and the demo layer, so a
        // successful paste makes three.
        waitFor("layer added") { layers().size == 3 }
        val added = layers().last()
        // The pasted layer carries the copied layer's items unchanged.
        assertEquals(demo.items, added.items)

        // edit its text through the quick text editor
        compose.onAllNodesWithContentDescription("Edit")[1].performClick()
        clickPopupEntry("Edit texts")
        // Robolectric lays the popup's content out with no height, so its entries are tapped by their click action
        compose.onNode(hasText("Edit layer to add name")).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasSetTextAction()).performTextReplacement("Jane Doe")
        compose.onNodeWithText("OK").performClick()
        // Taps, by its action, the second clickable node that shares a parent with the pasted
        // layer's name; the wait below passes only once the new text is stored.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(added.name)))[1].performSemanticsAction(SemanticsActions.OnClick)
        // Reads item li11 of a layer as a text item; a missing item or another item type throws.
        fun textOf(layer: LayerInfo) = (layer.items.first { it.id == "li11" } as LayerItemInfo.LayerItemText).text.text
        waitFor("text saved") { textOf(layers().first { it.id == added.id }) == "Jane Doe" }

        // toggle it
        compose.onAllNodesWithContentDescription("enabled")[2].performClick()
        waitFor("layer disabled") { !layers().first { it.id == added.id }.isEnabled }

        // reorder the two layers by a long press and a drag
        activity.masterViewModel.isEditing.value = true
        compose.waitForIdle()
        val row = compose.onAllNodesWithContentDescription("Delete")[1]
        // A long press and drag: the pointer goes down at the row's centre, and the compose clock
        // advances 1000 ms so the long press fires. Six moves of a quarter of the node's height
        // each then carry the pointer up one and a half heights before release.
        row.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(1_000)
        repeat(6) { row.performTouchInput { moveBy(Offset(0f, -height / 4f)) } }
        row.performTouchInput { up() }
        // Before the drag the stored order is watermark, demo, pasted layer, since the paste
        // appended; after it the pasted layer sits ahead of the demo layer.
        waitFor("layers reordered") { layers().map { it.id } == listOf("watermark", added.id, demo.id) }

        // delete the demo layer
        compose.onAllNodesWithContentDescription("Delete")[1].performClick()
        // Deleting the demo layer leaves the watermark and the pasted layer, in that order.
        waitFor("layer deleted") { layers().map { it.id } == listOf("watermark", added.id) }
    }

    @Test
    fun editInTheStudiosLayersPanelPutsTheListInEditModeAndDoneEndsIt() {
        projects = GlobalContext.get().get()
        runBlocking { GenerateDemoProjectsUseCaseImpl(RuntimeEnvironment.getApplication(), projects).createNewDemoProject() }
        app.screen.master.HostCamera.install()
        ShadowChoreographer.setPaused(true) // as in the studio's tests; with frames, the next test's compose never gets idle
        val intent = MasterActivity.createIntent(RuntimeEnvironment.getApplication(), ProjectInfo.Orientation.Portrait, "project-quickstart")
        // The full studio activity opens on the generated project through its own intent, unlike
        // open(), which uses the small host.
        val screen = Robolectric.buildActivity(MasterActivity.Portrait::class.java, intent).setup()
        try {
            val studio = screen.get()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // the buttons ignore taps in the first second
            studio.findViewById<View>(R.id.layers)!!.performClick()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the bar's buttons follow the panel 600 ms later
            studio.findViewById<View>(R.id.edit_bottom)!!.performClick()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            // the list's edit mode: its delete and drag controls (the first test shows them for it)
            assertEquals(true, studio.masterViewModel.isEditing.value)
            assertEquals(View.VISIBLE, studio.findViewById<View>(R.id.finish_editing_bottom)!!.visibility)
            studio.findViewById<View>(R.id.finish_editing_bottom)!!.performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(false, studio.masterViewModel.isEditing.value)
        } finally {
            // Runs even when an assertion fails. The activity is taken down, the remote server
            // from DI is stopped and queued tasks drain. Frames then resume so later tests are not
            // left with a paused choreographer.
            screen.pause().stop().destroy()
            app.framework.DI.framework.remoteServer.stop()
            ShadowLooper.idleMainLooper()
            ShadowChoreographer.setPaused(false)
        }
    }

    @Test
    fun addingALayerToAnotherProjectWithoutSubscriptionAsksForOne() {
        projects = GlobalContext.get().get()
        runBlocking {
            // The project is saved directly rather than generated; the final check expects it to
            // hold only a watermark layer.
            projects.saveProject(ProjectInfo("p1", "Mine", ProjectInfo.Orientation.Portrait, ProjectInfo.Quality.Low,
                StreamingTarget.Disabled(null), null, false, 0, 1L))
        }
        val activity = open("p1")
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        waitFor("dialog shown") { activity.supportFragmentManager.findFragmentByTag(SubscriptionRequiredDialog.TAG) != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(SubscriptionRequiredDialog.TAG))
        // The refused add wrote nothing: the stored project still has just its watermark layer.
        assertEquals(listOf("watermark"), stored("p1").layers.map { it.id })
    }
}
