/*
 * Drives LayerEditorPresenter directly through the DataModels events and values it is handed, with
 * no fragment or layout involved. The test keeps the add-text, save and delete events and the
 * shown item list as fields, so it can fire them and read the results. Dialog launchers are inert
 * and the spinners are plain stubs. The presenter's save callback stores the layer in saved, so
 * each case can compare the list shown with the layer saved.
 */
package app.screen.layers

import android.net.Uri
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.framework.DI
import app.interactor.FragmentInteractor
import app.reactive.Launcher
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.model.Transition
import framework.cache.data.MovableCacheList
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.control.SpinnerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The layer editor's rules: items added and deleted reach the list shown and the layer saved. */
@RunWith(RobolectricTestRunner::class)
class LayerEditorPresenterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val addText = DataModels.Event()
    private val save = DataModels.Event()
    private val delete = DataModels.TypedEvent<String>()
    /**
     * The list the presenter fills with the layer's items, keyed by item id; the assertions read
     * its items.
     */
    private val shown = MovableCacheList<String, LayerItemInfo> { it.id }
    /**
     * Set only by the presenter's save callback; it stays null until save fires.
     */
    private var saved: LayerInfo? = null

    /**
     * A launcher that shows nothing and never calls back, so any dialog the presenter opens has no
     * effect.
     */
    private class NoDialog<I, O> : Launcher<I, O> {
        override fun launch(input: I) {}
        override fun observe(callback: (O) -> Unit): () -> Unit = {}
    }

    /**
     * A spinner adapter over a real Spinner whose item view is a bare TextView and whose binder
     * does nothing; it defaults to null.
     */
    private fun <T> spinner() = SpinnerAdapter<T?, View>(Spinner(context), { TextView(context) }, { _, _ -> }, defaultValue = null)

    private fun presenter(layer: LayerInfo) = LayerEditorPresenter(
        context, FragmentInteractor(Fragment(), DI.framework),
        ProjectInfo("p", "P", ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Low,
            StreamingTarget.Disabled(null), null, false, 0, 1L, layers = listOf(layer)),
        layer, DataModels.Value<LayerInfo?>(null), DataModels.Value(""), DataModels.Event(), NoDialog<String, String?>(),
        spinner<Transition.TransitionType.EnterType>(), spinner<Transition.TransitionType.ExitType>(),
        shown, DataModels.Value<LayerItemInfo?>(null), DataModels.DoubleTypedEvent(),
        DataModels.Event(), addText, DataModels.Event(), NoDialog<Unit?, Uri?>(),
        ButtonAdapter(View(context)), ButtonAdapter(View(context)), DataModels.Value(false),
        delete, save, null
    ) { saved = it }

    /**
     * Calls every observer of the event. It iterates a copy made by toList, so an observer that
     * subscribes or unsubscribes during the call does not disturb the loop.
     */
    private fun DataModels.Event.click() = observers.toList().forEach { it() }

    @After
    fun tearDown() {
        // Stops the global Koin context so that the next test can start its own.
        org.koin.core.context.stopKoin()
    }

    @Test
    fun anAddedTextItemIsShownAndSavedWithTheLayer() {
        presenter(LayerInfo("l1", "Layer"))
        addText.click()
        save.click()

        // single() fails unless exactly one item was saved, and that item must be a text item.
        val item = saved!!.items.single() as LayerItemInfo.LayerItemText
        assertEquals(listOf(item), shown.items)
        // The defaults of a new text item: "Text", size 64, serif, and color -1, which as an ARGB
        // int is 0xFFFFFFFF, opaque white.
        assertEquals("Text", item.text.text)
        assertEquals(64, item.text.fontSize)
        assertEquals("serif", item.text.fontName)
        assertEquals(-1, item.text.color.toArgb())
    }

    @Test
    fun aDeletedItemLeavesTheListAndTheSavedLayer() {
        val rect = LayerItemInfo.LayerItemRect("r1", "Box", LayerItemInfo.Position(0f, 0f, 1f, 1f),
            LayerItemInfo.LayerColor(0f, 0f, 0f, 1f))
        val image = LayerItemInfo.LayerItemImage("i1", "Logo", LayerItemInfo.Position(0f, 0f, 1f, 1f), 1f, "file:///logo.png")
        presenter(LayerInfo("l1", "Layer", items = listOf(rect, image)))
        // Deletion is by item id, so only the rect "r1" goes; the image stays in both the shown
        // list and the saved layer.
        delete.emit("r1")
        save.click()

        assertEquals(listOf<LayerItemInfo>(image), saved!!.items)
        assertEquals(listOf<LayerItemInfo>(image), shown.items)
    }
}
