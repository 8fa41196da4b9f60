/*
 * Tests a local camera's source settings panel, hosted in a bare activity that carries the shared
 * MasterViewModel. Before each test, a local store server is started on a free port and its URL is
 * put in a system property, billing is installed, and a back camera with a flash and 4x digital
 * zoom is added to the shadow CameraManager. openCameraSettings() writes the demo project, selects
 * it, shows SourceSettingsFragment for its camera source, and builds a LocalCameraSource through
 * SourceApi, which the tests read to see what the controls changed. The subscriber test marks the
 * plan paid and restores purchases before opening the panel; the other test skips that and expects
 * the subscription dialog.
 */
package app.screen.master.sourcesettings

import PlayBillingService
import RevenueCatServer
import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.components.system.BaseActivity
import app.framework.DI
import app.screen.master.MasterViewModel
import app.screen.projects.subscription.SubscriptionRequiredDialog
import com.google.android.material.slider.Slider
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.SourceInfo
import domain.source.SourceApi
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import domain.streaming.source.localcamera.LocalCameraSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper

/** The studio's part the source settings need: a BaseActivity with the shared MasterViewModel and the subscription dialog. */
class SourceSettingsHostActivity : BaseActivity(), SubscriptionRequiredDialog.OnSubscribeListener {
    /**
     * A lazy Koin delegate, resolved on first access.
     */
    val masterViewModel: MasterViewModel by viewModel()
    /**
     * Left empty: the dialog's subscribe action is only shown, never followed.
     */
    override fun onSubscribe() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so all views are inflated with the app's theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}

/** J26: a local camera's settings (torch, autofocus, zoom) on the demo project reach the camera, for a subscriber only. */
@RunWith(RobolectricTestRunner::class)
class CameraSettingsTest {
    private lateinit var store: RevenueCatServer

    @Before fun startStore() {
        // Port 0 lets the system choose a free port; port() reports the one it bound.
        store = RevenueCatServer.start("127.0.0.1", 0)
        System.setProperty("recngo.revenuecat.url", "http://127.0.0.1:${store.port()}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Internet permission is granted on the shadow application before billing is installed.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        PlayBillingService.install(app)
        // the host's back camera, with a torch and 4x digital zoom
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        // Registers the characteristics under camera id "0".
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    @After fun tearDown() {
        store.stop()
        // Cleared so no later test reads this server's stale URL.
        System.clearProperty("recngo.revenuecat.url")
        stopKoin()
    }

    /**
     * Unlike a settle loop, this throws IllegalStateException with the [what] label when ten
     * seconds pass, and it idles the main looper fully on each round.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Opens the demo project and its camera source's settings; returns the settings view and the camera. */
    private fun openCameraSettings(): Triple<SourceSettingsHostActivity, View, LocalCameraSource> {
        // The demo project must exist in storage before the activity is created and the project is
        // selected.
        runBlocking { GenerateDemoProjectsUseCaseImpl(ApplicationProvider.getApplicationContext(), GlobalContext.get().get<ProjectDataSource>()).createNewDemoProject() }
        val activity = Robolectric.buildActivity(SourceSettingsHostActivity::class.java).setup().get()
        activity.masterViewModel.prepareProject("project-quickstart")
        activity.masterViewModel.selectProject("project-quickstart")
        waitFor("project shown") { activity.masterViewModel.project.value != null }
        val project = activity.masterViewModel.project.value!!
        // Takes the first local camera source; first() throws if the demo project has none.
        val camera = project.sources.first { it is SourceInfo.LocalCamera }
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, SourceSettingsFragment.createFragment(camera)).commitNow()
        // Robolectric's spinner reports a selection at once (a device does so at layout), before the selector
        // has stored its camera, so it lands on the empty default row: put it back on the camera the user sees.
        activity.findViewById<View>(R.id.camera)!!.findViewById<Spinner>(R.id.spinner)!!.setSelection(0)
        waitFor("settings shown") { activity.findViewById<View>(R.id.flashlight)?.isShown == true }
        // Builds the source at the project's video size, so it is the camera whose configuration
        // the controls change.
        val source = GlobalContext.get().get<SourceApi>().createSource(camera, project.videoWidth, project.videoHeight)
        return Triple(activity, activity.findViewById(R.id.source_settings_content)!!, source as LocalCameraSource)
    }

    /**
     * The row with [id] holds the CompoundButton that works as its switch.
     */
    private fun View.toggle(id: Int) = findViewById<View>(id)!!.findViewById<CompoundButton>(R.id.toggle)!!

    @Test
    fun aSubscriberSetsTorchAutofocusAndZoomOfTheCamera() {
        store.setPaid("pro_monthly")
        DI.framework.storeManager.restorePurchases({}, {})
        // The panel is opened only after the store manager reports the paid plan.
        waitFor("plan known") { DI.framework.storeManager.isSubscribed }
        val (activity, view, camera) = openCameraSettings()
        view.toggle(R.id.flashlight).performClick()
        // The click must reach the camera's configuration, not just flip the switch.
        waitFor("torch on") { camera.configuration.torchOn }

        // a project update rebuilds the controls' presenter in place of the last one
        activity.masterViewModel.updateProject(activity.masterViewModel.activeProject.value!!.copy(name = "Renamed"))
        // Idles so the rebuild from the update runs before the presenters are counted.
        ShadowLooper.idleMainLooper()
        // single() fails if there is no settings fragment or more than one.
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<CameraSettingsFragment>().single()
        assertEquals(1, settings.presenters.count { it is CameraSettingsPresenter })

        view.toggle(R.id.autofocus).performClick()
        // The click must switch autofocus off, so autofocus starts on.
        waitFor("autofocus off") { !camera.configuration.autoFocus }

        // zoom: a camera that can zoom shows the slider enabled at its zoom
        val zoom = view.findViewById<View>(R.id.zoom)!!
        assertTrue(zoom.findViewById<Slider>(R.id.slider)!!.isEnabled)
        // Built with the same "%.1fx" pattern, so a zoom of 1.0 shows as "1.0x".
        assertEquals("%.1fx".format(camera.zoom), zoom.findViewById<TextView>(R.id.slider_value)!!.text.toString())
    }

    @Test
    fun withoutASubscriptionTheTorchAsksForOneAndStaysOff() {
        val (activity, view, camera) = openCameraSettings()
        view.toggle(R.id.flashlight).performClick()
        waitFor("dialog shown") { activity.supportFragmentManager.findFragmentByTag(SubscriptionRequiredDialog.TAG) != null }
        // With the dialog shown, the torch must stay off.
        assertFalse(camera.configuration.torchOn)
    }
}
