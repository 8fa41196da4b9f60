package app.screen.layers

import BackendServer
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.navigation.BootstrapActivity
import app.screen.NavigationTarget
import app.screen.master.HostCamera
import app.screen.master.MasterActivity
import com.recngo.release.R
import domain.cache.db.model.ProjectDataSource
import domain.model.LayerItemInfo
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The layer editor (J28) opened from the studio on the demo project: a text item added, its text changed, the layer saved. */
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

    private fun settle(timeoutMs: Long = 20_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return until()
    }

    private fun editor(fm: FragmentManager): LayerEditorFragment? = fm.fragments.firstNotNullOfOrNull {
        it as? LayerEditorFragment ?: editor(it.childFragmentManager)
    }

    @Test
    fun aTextItemAddedInTheEditorIsSavedWithTheLayer() {
        HostCamera.install()
        ShadowChoreographer.setPaused(true)
        val boot = Robolectric.buildActivity(BootstrapActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        var next: Intent? = null
        settle { shadowOf(boot).nextStartedActivity?.also { next = it } != null }
        val studio = Robolectric.buildActivity(MasterActivity.Portrait::class.java, next).setup().get()
        assertTrue(settle { studio.masterViewModel.activeProject.value != null })
        val layer = studio.masterViewModel.activeProject.value!!.layers.last()

        studio.masterViewModel.navigate(NavigationTarget.Master.LayerEditor(layer.id))
        assertTrue(settle { editor(studio.supportFragmentManager)?.view != null })
        val fragment = editor(studio.supportFragmentManager)!!
        val view = fragment.requireView()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // buttons take clicks a second after start
        view.findViewById<View>(R.id.add_item)!!.performClick()
        view.findViewById<View>(R.id.add_text_item)!!.performClick()
        val list = view.findViewById<RecyclerView>(R.id.items_list)!!
        assertTrue(settle { list.childCount == layer.items.size + 1 })
        if (fragment.selectedItem.value == null) list.getChildAt(list.childCount - 1).performClick()

        val rows = { fragment.childFragmentManager.findFragmentById(R.id.item_editor)?.view?.findViewById<ViewGroup>(R.id.item_properties) }
        assertTrue(settle { rows() != null })
        val textRow = rows()!!.let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.title)?.text == "Text" && it.findViewById<View>(R.id.value) != null }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        textRow.performClick()
        assertTrue(settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }) // a bottom sheet of the studio is the latest before
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText("Live tonight")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { (fragment.selectedItem.value as? LayerItemInfo.LayerItemText)?.text?.text == "Live tonight" }

        view.findViewById<View>(R.id.save_or_close)!!.performClick()
        view.findViewById<View>(R.id.save)!!.performClick()

        fun texts(items: List<LayerItemInfo>) = items.mapNotNull { (it as? LayerItemInfo.LayerItemText)?.text?.text }
        val projects = GlobalContext.get().get<ProjectDataSource>()
        val id = studio.masterViewModel.activeProject.value!!.id
        assertTrue(settle { "Live tonight" in texts(runBlocking { projects.getProject(id)!! }.layers.first { it.id == layer.id }.items) })
        assertEquals(layer.items.size + 1, studio.masterViewModel.activeProject.value!!.layers.first { it.id == layer.id }.items.size)
    }
}
