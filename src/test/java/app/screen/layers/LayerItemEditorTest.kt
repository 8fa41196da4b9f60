/*
 * Hosts LayerItemEditorFragment in a small activity that supplies a fixed landscape project and a
 * selected rectangle. The test checks how the item's left edge converts between pixels and
 * fractions. Tapping a property row opens an input dialog. The typed value then flows through the
 * fragment into the host's itemState, which the test reads back along with the row's text.
 */
package app.screen.layers

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.reactive.ObservableValue
import com.recngo.release.R
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import framework.datamodel.event.DataModels
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The layer editor's part the item editor needs: the project and the selected item. */
class ItemEditorHostActivity : FragmentActivity(), LayerItemEditorFragment.LayerItemHost {
    override val projectInfo = ProjectInfo("p1", "Show", ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Medium,
        StreamingTarget.Disabled(null), null, false, 0, 1L)
    /**
     * The rect's left of 0.5 is shown as 640 px, so the fraction is taken against a width of 1280;
     * typing 320 px then gives 320 / 1280 = 0.25.
     */
    override val itemState: ObservableValue<LayerItemInfo?> = DataModels.Value(
        LayerItemInfo.LayerItemRect("r1", "Box", LayerItemInfo.Position(0.5f, 0.5f, 0.25f, 0.25f), LayerItemInfo.LayerColor(1f, 0f, 0f, 1f)))
    override fun itemEditorClosed() {}
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the fragment's views are inflated with the app
        // theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // commitNow adds the fragment synchronously, so its rows exist as soon as setup() returns.
        supportFragmentManager.beginTransaction().add(android.R.id.content, LayerItemEditorFragment()).commitNow()
    }
}

/** Item editor (J28): a position typed in pixels is stored as a fraction of the video size. */
@RunWith(RobolectricTestRunner::class)
class LayerItemEditorTest {
    @After fun tearDown() { org.koin.core.context.stopKoin() }

    /**
     * Pumps the main looper for up to 5 s and returns whether the condition holds, leaving the
     * caller to assert it.
     */
    private fun settle(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        return done()
    }

    @Test fun leftTypedInPixelsMovesTheItem() {
        val host = Robolectric.buildActivity(ItemEditorHostActivity::class.java).setup().get()
        val rows = host.findViewById<ViewGroup>(R.id.item_properties)!!
        // The "Left" row, picked out by its title and by having a value view.
        val left = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title)?.text == "Left" && it.findViewById<View>(R.id.value) != null }
        assertEquals("640 px", left.findViewById<TextView>(R.id.value)!!.text.toString())

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) // a row takes clicks a second after the last (the device's clock is past that)
        left.performClick()
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.input)!!.setText("320")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Waits until the typed pixels have been turned into a fraction in the host's item state.
        assertTrue(settle { host.itemState.value?.position?.left == 0.25f })
        assertEquals("320 px", left.findViewById<TextView>(R.id.value)!!.text.toString())
    }
}
