package app.screen.layers

import BackendServer
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import domain.model.Transition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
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
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** The layer editor (J28) opened from the studio on the demo project: items, pickers, transitions, save and close. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class LayerEditorScreenTest {
    companion object {
        private lateinit var server: BackendServer

        @JvmStatic @BeforeClass
        fun startBackend() {
            server = BackendServer.start("127.0.0.1", 0)
            System.setProperty("recngo.api.url", "http://127.0.0.1:${server.port()}${BackendServer.API_PATH}")
            System.setProperty("recngo.news.url", "http://127.0.0.1:${server.port()}${BackendServer.NEWS_PATH}")
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            server.stop()
            System.clearProperty("recngo.api.url")
            System.clearProperty("recngo.news.url")
        }
    }

    @After
    fun tearDown() = stopKoin()

    private lateinit var studio: MasterActivity
    private lateinit var layer: LayerInfo
    private lateinit var editor: LayerEditorFragment

    private fun settle(timeoutMs: Long = 20_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return until()
    }

    private fun find(fm: FragmentManager): LayerEditorFragment? = fm.fragments.firstNotNullOfOrNull {
        it as? LayerEditorFragment ?: find(it.childFragmentManager)
    }

    /** The studio started as from the launcher, with the editor open on the demo project's last layer. */
    private fun openEditor(): View {
        HostCamera.install()
        ShadowChoreographer.setPaused(true)
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        var next: Intent? = null
        settle { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
        studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, next).setup().get()
        assertTrue(settle { studio.masterViewModel.activeProject.value != null })
        layer = studio.masterViewModel.activeProject.value!!.layers.last()
        studio.masterViewModel.navigate(NavigationTarget.Master.LayerEditor(layer.id))
        assertTrue(settle { find(studio.supportFragmentManager)?.view != null })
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
        assertTrue(settle { list.childCount == layer.items.size + 1 })
        if (editor.selectedItem.value == null) list.getChildAt(list.childCount - 1).performClick()
    }

    /** Taps the item editor's row with this title and returns the dialog it opens. */
    private fun tapRow(title: String): DialogFragment {
        val rows = { editor.childFragmentManager.findFragmentById(R.id.item_editor)?.view?.findViewById<ViewGroup>(R.id.item_properties) }
        assertTrue(settle { rows() != null })
        val itemEditor = editor.childFragmentManager.findFragmentById(R.id.item_editor)!!
        rows()!!.let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.title)?.text == title }.performClick()
        assertTrue(settle { itemEditor.childFragmentManager.fragments.any { it is DialogFragment } })
        return itemEditor.childFragmentManager.fragments.filterIsInstance<DialogFragment>().first()
    }

    private fun ok(dialog: DialogFragment) {
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { !dialog.isAdded })
    }

    private fun View.saveOrClose(button: Int) {
        click(R.id.save_or_close)
        click(button)
    }

    /** The layer as the project store holds it. */
    private fun stored(): LayerInfo {
        val projects = GlobalContext.get().get<ProjectDataSource>()
        val id = studio.masterViewModel.activeProject.value!!.id
        return runBlocking { projects.getProject(id)!! }.layers.first { it.id == layer.id }
    }

    @Test
    fun aRectangleColouredWithThePickerIsSaved() {
        val view = openEditor()
        view.addItem(R.id.add_rect_item)
        val picker = tapRow(studio.getString(R.string.layer_editor_rect_color)) as ColorPicker<*>
        picker.picker.selectByHsvColor(Color.RED)
        val chosen = picker.picker.color
        ok(picker)
        view.saveOrClose(R.id.save)
        val rect = { stored().items.filterIsInstance<LayerItemInfo.LayerItemRect>().firstOrNull { it.name == "Solid Fill" } }
        assertTrue(settle { rect() != null })
        assertEquals(chosen, rect()!!.color.toArgb())
    }

    @Test
    fun anImageFromThePhotoPickerIsSavedWithItsUri() {
        val view = openEditor()
        val file = File.createTempFile("photo", ".png").apply { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", this) }
        view.click(R.id.add_item)
        view.click(R.id.add_image_item)
        val pick = generateSequence { shadowOf(studio).nextStartedActivity }.first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(settle { view.findViewById<RecyclerView>(R.id.items_list)!!.childCount == layer.items.size + 1 })
        view.saveOrClose(R.id.save)
        val image = { stored().items.filterIsInstance<LayerItemInfo.LayerItemImage>().firstOrNull { it.uri == Uri.fromFile(file).toString() } }
        assertTrue(settle { image() != null })
        assertEquals(2f, image()!!.aspect!!, 0.01f)
    }

    @Test
    fun aFontChosenWithTheFontPickerIsSaved() {
        val view = openEditor()
        view.addItem(R.id.add_text_item)
        val picker = tapRow(studio.getString(R.string.layer_editor_text_font_name)) as FontPicker<*>
        val spinner = picker.dialog!!.findViewById<Spinner>(R.id.spinner)!!
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "oswald" })
        settle { picker.fontAdapter?.value == "oswald" }
        ok(picker)
        view.saveOrClose(R.id.save)
        assertTrue(settle { stored().items.any { (it as? LayerItemInfo.LayerItemText)?.text?.fontName == "oswald" } })
    }

    @Test
    fun chosenEnterAndExitTransitionsAreSaved() {
        val view = openEditor()
        fun choose(id: Int, type: Transition.TransitionType) = view.findViewById<Spinner>(id)!!.let { s ->
            s.setSelection((0 until s.count).first { s.getItemAtPosition(it) == type })
        }
        choose(R.id.in_transition, Transition.TransitionType.SlideInFromTop)
        choose(R.id.out_transition, Transition.TransitionType.SlideOutToLeft)
        ShadowLooper.idleMainLooper()
        view.saveOrClose(R.id.save)
        assertTrue(settle { stored().enter?.type == Transition.TransitionType.SlideInFromTop })
        assertEquals(Transition.TransitionType.SlideOutToLeft, stored().exit?.type)
    }

    @Test
    fun closingWithoutSavingLeavesTheLayerAsItWas() {
        val view = openEditor()
        view.addItem(R.id.add_rect_item)
        view.saveOrClose(R.id.close)
        assertTrue(settle { find(studio.supportFragmentManager) == null })
        assertEquals(layer, stored())
    }
}
