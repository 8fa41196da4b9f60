/*
 * Runs the studio on the demo project after a simulated first start and exercises two of its
 * controls. On the demo project, the record button asks where to record through a Compose dialog;
 * the audio mix panel offers a mute on the master mix. Each activity controller is kept in screens
 * so tearDown can take it through pause, stop and destroy. The backend is shared through
 * ProjectsScreen's start and stop. settle returns whether its condition came true within 20 s, so
 * each use is wrapped in assertTrue.
 */
package app.screen.master

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.navigation.BootstrapActivity
import app.screen.welcome.quickstream.QuickStreamTargetSelectorDialog
import com.recngo.release.R
import domain.model.StreamingTarget
import domain.source.SourceApi
import domain.streaming.SurfaceInputCodec
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The studio's record control on the demo project (quick stream) and its audio mix panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp", shadows = [SurfaceInputCodec::class])
class StudioControlsTest {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = app.screen.projects.ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = app.screen.projects.ProjectsScreen.stopBackend()
    }

    /**
     * An empty compose rule starts no activity of its own; it works on the compositions of the
     * activities this test starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every activity controller started here, so tearDown can close them all.
     */
    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @After
    fun tearDown() {
        // The screens close, so no composition of theirs is left running for the next test's compose rule.
        screens.forEach { it.pause().stop().destroy() }
        // The studio's camera server closes with the test (the app's few ports would run out).
        app.framework.DI.framework.remoteServer.stop()
        ShadowLooper.idleMainLooper()
        ShadowChoreographer.setPaused(false) // kept across tests otherwise
        stopKoin()
    }

    private fun settle(until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return until()
    }

    /** A first start (as StudioTest's, the demo clip unreadable by the host), landing in the studio on the demo project. */
    private fun start(): MasterActivity {
        // Installs the codec shadow and the camera, and grants camera and storage permissions so
        // the studio asks for nothing.
        SurfaceInputCodec.install()
        HostCamera.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowChoreographer.setPaused(true)
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { screens += it }.get()
        var next: Intent? = null
        // Keeps the intent the bootstrap screen starts, then opens the portrait studio with it.
        settle { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
        val studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, next).setup().also { screens += it }.get()
        settle { studio.masterViewModel.activeProject.value != null }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // the buttons ignore taps in the first second
        return studio
    }

    @Test
    fun recordOnTheDemoProjectAsksWhereAndRecordsOnThisDevice() {
        val studio = start()
        // A first start lands on the demo project.
        assertEquals("project-quickstart", studio.masterViewModel.activeProject.value!!.id)
        studio.findViewById<View>(R.id.record_start)!!.performClick()
        assertTrue(settle { studio.supportFragmentManager.fragments.any { it is QuickStreamTargetSelectorDialog } })
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the dialog window gets its first frame
        // The option is found in the Compose dialog by its text.
        compose.onNodeWithText("Record on this device").performClick()

        assertTrue(settle { studio.findViewById<View>(R.id.record_stop)!!.visibility == View.VISIBLE })
        val project = studio.masterViewModel.activeProject.value!!
        // Recording on the device keeps the target Disabled and sets a local record.
        assertTrue(project.target is StreamingTarget.Disabled && project.localRecord != null)
        studio.findViewById<View>(R.id.record_stop)!!.performClick()
        assertTrue(settle { studio.findViewById<View>(R.id.record_start)!!.visibility == View.VISIBLE })
    }

    @Test
    fun mutingTheMasterMixInTheAudioMixPanelMutesTheMixersOutputAndCloseClosesThePanel() {
        val studio = start()
        studio.onEnterAnimationComplete() // the system's call once the window is in; Robolectric makes none
        studio.findViewById<View>(R.id.audiomix)!!.performClick()
        // Finds the mix list row captioned with the master mix string; it is null while the list
        // is not laid out.
        val row = { studio.findViewById<ViewGroup>(R.id.audio_mix_list)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            ?.firstOrNull { it.findViewById<TextView>(R.id.caption)?.text == studio.getString(R.string.master_audiomix) } }
        // Waits for that row and at least one other row.
        assertTrue(settle { row() != null && studio.findViewById<ViewGroup>(R.id.audio_mix_list)!!.childCount > 1 })
        // Two seconds pass so the mute button takes the tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        row()!!.findViewById<View>(R.id.mute)!!.performClick()
        // The mute reaches the audio of the SourceApi held in Koin.
        assertTrue(settle { GlobalContext.get().get<SourceApi>().audio.isMuted() })
        val panel = { studio.supportFragmentManager.fragments.firstOrNull { it is app.screen.master.audiomix.AudioMixFragment } }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Cancel in the panel removes its AudioMixFragment.
        panel()!!.requireView().findViewById<View>(R.id.cancel)!!.performClick()
        assertTrue(settle { panel() == null })
    }
}
