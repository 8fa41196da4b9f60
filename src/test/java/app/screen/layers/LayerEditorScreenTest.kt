/*
 * End-to-end tests of the layer editor in real views. Each case starts the app as if from the
 * launcher and follows BootstrapActivity's started intent into the portrait studio on the demo
 * project. It then navigates to the editor for that project's last layer, and taps, drags and
 * picks before saving or closing. Results are checked by reading the layer back from the
 * ProjectDataSource held in Koin. A local BackendServer starts once per class on a free port and
 * reaches the app through system properties. settle waits out every asynchronous step by advancing
 * the main looper, and each test stops the camera server and Koin afterwards.
 */
package app.screen.layers

import BackendServer
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Parcel
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.navigation.BootstrapActivity
import app.screen.NavigationTarget
import app.screen.master.HostCamera
import app.screen.master.MasterActivity
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.Transition.TransitionType.SlideInFromTop
import domain.model.Transition.TransitionType.SlideOutToLeft
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.awt.image.BufferedImage.TYPE_INT_RGB
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The layer editor (J28) opened from the studio on the demo project: items, pickers, transitions, save and close. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LayerEditorScreenTest {
    companion object {
        private lateinit var server: BackendServer
        /**
         * Property keys mapped to backend paths; startBackend prefixes each path with the server's
         * local address and port.
         */
        private val urls = mapOf("recngo.api.url" to BackendServer.API_PATH, "recngo.news.url" to BackendServer.NEWS_PATH)

        @JvmStatic @BeforeClass
        fun startBackend() {
            // Port 0 lets the system pick any free port, and server.port() then reports the one
            // actually bound.
            server = BackendServer.start("127.0.0.1", 0)
            urls.forEach { (key, path) -> System.setProperty(key, "http://127.0.0.1:${server.port()}$path") }
        }

        @JvmStatic @AfterClass
        fun stopBackend() = server.stop().also { urls.keys.forEach(System::clearProperty) }
    }

    @After
    fun tearDown() {
        // The studio's camera server closes with the test (the app's few ports would run out).
        app.framework.DI.framework.remoteServer.stop()
        stopKoin()
    }

    private lateinit var studio: MasterActivity
    private lateinit var layer: LayerInfo
    private lateinit var editor: LayerEditorFragment

    /** Runs the main looper until the condition holds; fails after 20 s. */
    private fun settle(until: () -> Boolean) {
        // Unlike the other tests' settle, this one fails through assertTrue on timeout instead of
        // returning false.
        val end = System.currentTimeMillis() + 20_000
        while (!until()) {
            assertTrue(System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * A depth-first search through the fragments and their child fragments; it returns the first
     * LayerEditorFragment, or null if there is none.
     */
    private fun find(fm: FragmentManager): LayerEditorFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? LayerEditorFragment ?: find(it.childFragmentManager) }

    /** The studio started as from the launcher, with the editor open on the demo project's last layer. */
    private fun openEditor(): View {
        HostCamera.install()
        ShadowChoreographer.setPaused(true)
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        var next: Intent? = null
        // Waits until the bootstrap screen starts its next activity and keeps that intent, which
        // carries the screen the bootstrap chose.
        settle { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
        studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, next).setup().get()
        settle { studio.masterViewModel.activeProject.value != null }
        // The demo project's last layer. Its item count is the baseline that later waits compare
        // the list and stored layer against.
        layer = studio.masterViewModel.activeProject.value!!.layers.last()
        studio.masterViewModel.navigate(NavigationTarget.Master.LayerEditor(layer.id))
        // The editor counts as open once its fragment, anywhere in the tree, has a view.
        settle { find(studio.supportFragmentManager)?.view != null }
        editor = find(studio.supportFragmentManager)!!
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // buttons take clicks a second after start (ClickGate)
        return editor.requireView()
    }

    private fun View.click(id: Int) = findViewById<View>(id)!!.performClick()

    /** Adds an item from the add panel and opens its item editor. */
    private fun View.addItem(button: Int) {
        click(R.id.add_item)
        click(button)
        val list = findViewById<RecyclerView>(R.id.items_list)!!
        // The list shows one row more than the layer had once the new item is in.
        settle { list.childCount == layer.items.size + 1 }
        // If the editor did not select the new item itself, tapping the last row selects it, which
        // is where the new item is taken to be.
        if (editor.selectedItem.value == null) list.getChildAt(list.childCount - 1).performClick()
    }

    /** Taps the item editor's row with this title and returns the dialog it opens. */
    private fun tapRow(title: String): DialogFragment {
        // The item editor is looked up again on each call, not kept, because the fragment can be
        // replaced.
        val itemEditor = { editor.childFragmentManager.findFragmentById(R.id.item_editor)!! }
        settle { editor.childFragmentManager.findFragmentById(R.id.item_editor)?.view != null }
        // Taps the first property row whose title view shows this text; first() throws if no row
        // matches.
        itemEditor().requireView().findViewById<ViewGroup>(R.id.item_properties)!!.children
            .first { it.findViewById<TextView>(R.id.title)?.text == title }.performClick()
        val dialog = { itemEditor().childFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull() }
        settle { dialog() != null }
        // Its arguments (the result callback too) survive being parcelled, as saving the state while it is open does.
        Parcel.obtain().apply { writeBundle(dialog()!!.requireArguments()); recycle() }
        return dialog()!!
    }

    private fun ok(dialog: DialogFragment) {
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { !dialog.isAdded }
    }

    private fun Spinner.choose(value: Any) {
        // Selects the first position whose item equals the value (first() throws if none does),
        // then idles the looper so the selection listener runs.
        setSelection((0 until count).first { getItemAtPosition(it) == value })
        ShadowLooper.idleMainLooper()
    }

    /**
     * Opens the save-or-close menu, then taps the chosen entry in it.
     */
    private fun View.saveOrClose(button: Int) = click(R.id.save_or_close).also { click(button) }

    /** The layer as the project store holds it. */
    private fun stored(): LayerInfo = runBlocking { GlobalContext.get().get<ProjectDataSource>()
        .getProject(studio.masterViewModel.activeProject.value!!.id)!! }.layers.first { it.id == layer.id }

    @Test
    fun aRectangleMovedResizedAndColouredWithThePickerIsSaved() {
        val view = openEditor()
        view.addItem(R.id.add_rect_item)
        // w is a tenth of the frame's width once it is laid out; a 400 px frame gives w = 40.
        val w = view.findViewById<View>(R.id.item_editor_frame)!!.let { f -> settle { f.width > 0 }; f.width / 10f }
        // Each handle gets a press at x 0, then a move and a release at x w. So both the outline
        // drag and the resize handle act by a tenth of the frame width.
        for (handle in listOf(R.id.item_editor_frame_outline, R.id.item_editor_frame_resize)) view.findViewById<View>(handle)!!.let { h ->
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to w, MotionEvent.ACTION_UP to w)
                .forEach { (action, x) -> h.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0f, 0)) }
        }
        val picker = tapRow(studio.getString(R.string.layer_editor_rect_color)) as ColorPicker<*>
        // The colour the picker actually holds after selecting by HSV is read back, and that is
        // what the saved rect must match.
        picker.picker.selectByHsvColor(Color.RED)
        val chosen = picker.picker.color
        ok(picker)
        view.saveOrClose(R.id.save)
        settle { stored().items.size > layer.items.size }
        // The added rect is the one named "Solid Fill".
        val rect = stored().items.filterIsInstance<LayerItemInfo.LayerItemRect>().first { it.name == "Solid Fill" }
        assertEquals(chosen, rect.color.toArgb())
        // Position fractions are compared in hundredths: left 0.4 and width 0.5 round to 40 and
        // 50.
        assertEquals(40 to 50, rect.position.let { Math.round(it.left * 100) to Math.round(it.width * 100) })
    }

    @Test
    fun anImageFromThePhotoPickerIsSavedWithItsUri() {
        val view = openEditor()
        // A 200 by 100 PNG, so the saved aspect should be 200 / 100 = 2.
        val photo = File.createTempFile("photo", ".png").apply { ImageIO.write(BufferedImage(200, 100, TYPE_INT_RGB), "png", this) }
            .let(Uri::fromFile)
        view.click(R.id.add_item)
        view.click(R.id.add_image_item)
        // Skips any permission-request intents; the first other started activity is the photo
        // picker, which then gets the temp file's uri as an OK result.
        val pick = generateSequence { shadowOf(studio).nextStartedActivity }.first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        settle { view.findViewById<RecyclerView>(R.id.items_list)!!.childCount == layer.items.size + 1 }
        view.saveOrClose(R.id.save)
        settle { stored().items.size > layer.items.size }
        // The image is found by its uri string, equal to the temp file's Uri.
        val image = stored().items.filterIsInstance<LayerItemInfo.LayerItemImage>().first { it.uri == photo.toString() }
        assertEquals(2f, image.aspect!!, 0.01f)
    }

    @Test
    fun aFontChosenWithTheFontPickerIsSaved() {
        val view = openEditor()
        view.addItem(R.id.add_text_item)
        val picker = tapRow(studio.getString(R.string.layer_editor_text_font_name)) as FontPicker<*>
        // Chooses the "oswald" entry in the font dialog's spinner.
        picker.dialog!!.findViewById<Spinner>(R.id.spinner)!!.choose("oswald")
        ok(picker)
        view.saveOrClose(R.id.save)
        settle { stored().items.any { (it as? LayerItemInfo.LayerItemText)?.text?.fontName == "oswald" } }
    }

    @Test
    fun chosenEnterAndExitTransitionsAreSaved() {
        val view = openEditor()
        // Both transitions are chosen directly on the editor's two spinners.
        view.findViewById<Spinner>(R.id.in_transition)!!.choose(SlideInFromTop)
        view.findViewById<Spinner>(R.id.out_transition)!!.choose(SlideOutToLeft)
        view.saveOrClose(R.id.save)
        // The enter transition is waited for, and the exit is then expected to be in the same
        // stored layer.
        settle { stored().enter?.type == SlideInFromTop }
        assertEquals(SlideOutToLeft, stored().exit?.type)
    }

    @Test
    fun closingWithoutSavingLeavesTheLayerAsItWas() {
        val view = openEditor()
        view.addItem(R.id.add_rect_item)
        view.saveOrClose(R.id.close)
        // Close discards the rect just added: once the editor is gone, the stored layer equals the
        // one read before opening it.
        settle { find(studio.supportFragmentManager) == null }
        assertEquals(layer, stored())
    }
}
