/*
 * Edits one layer of the active project. It shows the layer's items in a list that can be
 * reordered, a preview background sized to the screen orientation, an add-item panel, an exit
 * panel and a frame around the selected item. List clicks write selectedItem, and its observer
 * swaps a child item editor in or out of R.id.item_editor; that child reads the item through
 * itemState and reports back through itemEditorClosed. Each active-project change from
 * MasterViewModel goes to LayerEditorPresenterBinder. mapTransition writes an edited layer back
 * into the project and gives its id to the host. photoSelector and renderer are created in
 * onAttach, before onViewCreated runs.
 */
package app.screen.layers

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.components.system.BaseFragment
import app.screen.master.MasterViewModel
import com.recngo.release.R
import app.screen.master.layers.transitionIconRes
import app.screen.master.layers.transitionTitleRes
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.Transition
import domain.streaming.render.DefaultRenderer
import fragments.ArgumentFragment
import framework.cache.data.MovableCacheList
import framework.context.list.adapter.ListItemAdapter
import framework.context.list.adapter.display.EditableListItemHolder
import framework.context.list.adapter.display.LayoutItemBinder
import framework.context.list.adapter.source.CacheListSource
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.control.SpinnerAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.dialog.InputDialogAdapter
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.TextViewAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import kotlin.LazyThreadSafetyMode
import app.reactive.ObservableValue
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import picker.PhotoPickerConfig
import preview.AspectRatioBackground
import tracking.AnalyticsTracker
import ui.VisibleControl

class LayerEditorFragment :
    BaseFragment<String>(R.layout.layer_editor_fragment),
    LayerItemEditorFragment.LayerItemHost {

    /**
     * Koin's sharedViewModel resolves this from the activity, so the active project is shared with
     * the activity's other screens.
     */
    internal val masterViewModel by sharedViewModel<MasterViewModel>()
    internal var renderer: DefaultRenderer? = null
    internal val analytics by inject<AnalyticsTracker>()
    /**
     * Only decides which analytics event mapTransition sends: true gives trackLayerAdded, false
     * gives trackLayerEdited.
     */
    var addMode = false

    /**
     * Reads the view model's current value each time, so it is null whenever no project is active.
     */
    override val projectInfo: ProjectInfo?
        get() = masterViewModel.activeProjectObservable.value

    /**
     * Assigned in onAttach; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var photoSelector: PhotoPickerConfig

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The failure callback shows cannotSelectPhotoDialog, which is only built the first time
        // this happens.
        photoSelector = PhotoPickerConfig(
            context,
            this,
            resultLaunchers().photoPicker,
            PhotoPickerConfig.Options.Default,
            { cannotSelectPhotoDialog.show() }
        )
        // A new renderer is created on every attach, replacing any earlier one.
        renderer = DefaultRenderer(context, this)
    }

    override fun onStop() {
        super.onStop()

        analytics.trackScreenClosed("layer_edit")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The parent fragment is checked before the activity, so a hosting fragment wins over the
        // activity; with neither, the screen fails at once.
        val host: LayerEditorHost = (parentFragment as? LayerEditorHost)
            ?: (activity as? LayerEditorHost)
            ?: throw IllegalStateException("Neither parent fragment, nor parent activity is a layer editor host.")

        analytics.trackScreenOpened("layer_edit")


        val previewBg = view.findViewById<View>(R.id.preview_bg)!!

        // Portrait gives a 9:16 preview and landscape 16:9; any other orientation value gives null
        // and leaves the preview with no background.
        val ratio = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> 9f to 16f
            Configuration.ORIENTATION_LANDSCAPE -> 16f to 9f
            else -> null
        }
        previewBg.background = ratio?.let { AspectRatioBackground(previewBg.context, it) }

        view.findViewById<View>(R.id.save_or_close)?.let {
            ButtonAdapter(it)
        }

        // Rows come from layerItems: each row is identified by its item's id, and == decides
        // whether its content changed.
        val itemsAdapter = ListItemAdapter(
            CacheListSource(
                { id },
                { item1: LayerItemInfo, item2: LayerItemInfo -> item1 == item2 },
                layerItems
            ),
            LayoutItemBinder(
                R.layout.layer_editor_list_item,
                { v: View, t: LayerItemInfo ->

                    val text = v.findViewById<View>(R.id.text_item)!!
                    // At most one type marker is shown: a LayerItemImage shows only image_item.
                    // INVISIBLE rather than GONE keeps every row's layout the same size.
                    text.visibility = if (t is LayerItemInfo.LayerItemText) View.VISIBLE else View.INVISIBLE
                    val image = v.findViewById<View>(R.id.image_item)!!
                    image.visibility = if (t is LayerItemInfo.LayerItemImage) View.VISIBLE else View.INVISIBLE
                    val rect = v.findViewById<View>(R.id.rect_item)!!
                    rect.visibility = if (t is LayerItemInfo.LayerItemRect) View.VISIBLE else View.INVISIBLE

                    TextViewAdapter(v.findViewById<TextView>(R.id.name)).setValue(t.name)
                    // The delete button only emits the item's id on itemTapped; this binder itself
                    // removes nothing from layerItems.
                    ButtonAdapter(v.findViewById<View>(R.id.delete)!!) {
                        itemTapped.emit(t.id)
                    }
                    null
                },
                {
                    // The holder gets editEnabled, the same flag the reorder callback receives, so
                    // rows and dragging follow one edit-mode value.
                    EditableListItemHolder(
                        it,
                        listOf(
                            R.id.text_item, R.id.image_item, R.id.rect_item,
                            R.id.name
                        ),
                        listOf(R.id.edit), R.id.rect_item, editEnabled
                    )
                })
        )

        val itemsList = view.findViewById<RecyclerView>(R.id.items_list)!!
        // A row click stores the item in selectedItem, which in turn runs itemSelected; the
        // returned function ends this subscription.
        val selectedUnsubscribe = itemsAdapter.itemClicks.observe {
            selectedItem.value = it
        }
        itemsList.adapter = itemsAdapter
        // On view teardown the adapter is detached and the click subscription ended, so clicks
        // from a dead list no longer reach selectedItem.
        onDestroyView {
            itemsList.adapter = null
            selectedUnsubscribe()
        }

        itemsList.layoutManager =
            LinearLayoutManager(itemsList.context, RecyclerView.VERTICAL, false)

        // The reorder callback gets editEnabled and resizeEvent.
        val itemHelper = ReorderTouchCallback(editEnabled, resizeEvent)
        ItemTouchHelper(itemHelper).attachToRecyclerView(itemsList)

        val layoutItems = view.findViewById<View>(R.id.add_item_dialog)!!
        // The add-item panel starts GONE, and click_blocker is registered as its dependent view.
        val showLayoutItems = ViewVisibilityAdapter(layoutItems, View.GONE).apply {
            val clickBlocker = view.findViewById<View>(R.id.click_blocker)
            addDependentViews(listOf(clickBlocker))
        }

        val clickBlocker = view.findViewById<View>(R.id.click_blocker)!!
        clickBlocker.setOnClickListener { showLayoutItems.setVisible(false) }

        val addItem = view.findViewById<View>(R.id.add_item)!!
        addItem.setOnClickListener { showLayoutItems.setVisible(true) }

        view.findViewById<View>(R.id.save_or_close)?.let {

            // The exit panel uses the same click_blocker as its outside-tap area.
            val exitOnOutsideTap = view.findViewById<View>(R.id.click_blocker)!!
            val exitOptions = view.findViewById<View>(R.id.exit)!!
            val exitDialog = ViewVisibilityAdapter(exitOptions, View.GONE).apply {
                addDependentViews(listOf(exitOnOutsideTap))
            }
            exitOnOutsideTap.setOnClickListener { exitDialog.setVisible(false) }

            it.setOnClickListener {
                exitDialog.setVisible(true)
            }
        }

        // Bound to viewLifecycleOwner, so project updates stop when the view is destroyed; each
        // project goes to the binder along with the add-item control and host.
        masterViewModel.activeProjectObservable.observe(viewLifecycleOwner, LayerEditorPresenterBinder(
            this,
            view,
            showLayoutItems,
            host,
        ))

        selectedItem.observe(::itemSelected)

        // The frame gets layerItems and selectedItem.
        EditorFrame(view.findViewById<FrameLayout>(R.id.item_editor_frame)!!,
                view.findViewById<View>(R.id.item_editor_frame_outline)!!,
                view.findViewById<View>(R.id.item_editor_frame_move)!!,
                view.findViewById<View>(R.id.item_editor_frame_resize)!!,
                layerItems, selectedItem)
    }

    // Shows the item editor for the selected item, or removes it when nothing is selected.
    private fun itemSelected(item: LayerItemInfo?) {
        // Works only while the fragment is added and its state is not saved; otherwise the change
        // is dropped and the shown editor stays as it was.
        if (isAdded && !isStateSaved) {
            val transaction = childFragmentManager.beginTransaction()
            if (item != null) {
                // Every selection gets a fresh editor, even when one is already showing; the new
                // editor reads the item through itemState.
                transaction.replace(R.id.item_editor, LayerItemEditorFragment())
            } else {
                childFragmentManager.findFragmentById(R.id.item_editor)?.let {
                    transaction.remove(it)
                }
            }
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Same guard as itemSelected, but this path uses plain commit, not commitAllowingStateLoss.
     */
    override fun itemEditorClosed() {
        if (!isAdded || isStateSaved) {
            return
        }

        val editor = (childFragmentManager.findFragmentById(R.id.item_editor))
        editor?.let {
            val transaction = childFragmentManager.beginTransaction()
            transaction.remove(editor)
            transaction.commit()
        }
        // Clearing the selection also notifies selectedItem's observers, so itemSelected runs with
        // null.
        selectedItem.value = null
    }

    /**
     * Hands out selectedItem itself, so the child editor and this fragment see one shared value.
     */
    override val itemState: ObservableValue<LayerItemInfo?> get() = selectedItem

    interface LayerEditorHost {
        fun onLayerSelected(id: String?)
    }

    /**
     * Carries the ids of items whose delete button was tapped.
     */
    internal val itemTapped = DataModels.TypedEvent<String>()
    /**
     * Edit mode starts off.
     */
    internal val editEnabled = DataModels.Value(false)
    internal val resizeEvent = DataModels.DoubleTypedEvent<Int, Int>()

    /**
     * Items are keyed by id.
     */
    internal val layerItems = MovableCacheList<String, LayerItemInfo> { it.id }
    /**
     * Null means no item is selected and no item editor is shown.
     */
    internal val selectedItem = DataModels.Value<LayerItemInfo?>(null)

    /**
     * The input is prefilled with the given value. The result is the entered text only when
     * confirmed with OK and not null; cancelling gives null.
     */
    internal val editNameDialog: InputDialogAdapter<LayerEditorFragment, String, String?> = InputDialogAdapter(
            this@LayerEditorFragment,
            { layout: View, value: String? ->
                layout.findViewById<TextView>(R.id.title)!!.setText(R.string.layer_editor_layer_name)
                EditTextAdapter(layout.findViewById<EditText>(R.id.input)!!).apply {
                    this.value = value }
            },
            { getString(R.string.layer_editor_dialog_save) },
            { getString(R.string.layer_editor_dialog_cancel) },
            { editNameDialog }) { _, retVal, isOK ->
        if (retVal != null && isOK) retVal else null
    }

    /**
     * Null is a valid choice and the default. popupOffset lifts the dropdown so the chosen row
     * sits over the spinner: index 2, rows 48 px high and an 8 px margin give -2*48-8 = -104.
     */
    fun <T : Transition.TransitionType> transitionSpinner(view: Spinner): SpinnerAdapter<T?, View> {
        val inflater = LayoutInflater.from(view.context)
        return SpinnerAdapter(
            view,
            { parent: ViewGroup ->
                inflater.inflate(R.layout.layer_editor_transition_selection, parent, false)
            },
            { itemView: View, item: T? ->
                itemView.findViewById<TextView>(R.id.title)!!.text = view.context.getString(transitionTitleRes(item))
                // When transitionIconRes returns null, resource 0 is used, which leaves no image.
                itemView.findViewById<ImageView>(R.id.icon)!!.setImageResource(transitionIconRes(item) ?: 0)
            },
            { parent: ViewGroup ->
                inflater.inflate(R.layout.transition_selector_item, parent, false)
            },
            defaultValue = null,
            popupOffset = { index: Int, itemHeight: Int ->
                -index * itemHeight - view.resources.getDimensionPixelSize(R.dimen.spinner_dropdown_margin)
            }
        )
    }

    /**
     * A lazy value without locking: it is built the first time the photo-picker failure callback
     * uses it, and the same dialog is reused after that.
     */
    private val cannotSelectPhotoDialog: DialogAdapter<LayerEditorFragment> by lazy(LazyThreadSafetyMode.NONE) {
        DialogAdapter<LayerEditorFragment>(this@LayerEditorFragment) {
            cannotSelectPhotoDialog
        }.apply {
            title = text(R.string.photo_select_fail_title)
            message = text(R.string.photo_select_fail_message)
            positiveButton = text(R.string.dialog_ok)
        }
    }

    companion object {
        /**
         * The argument is stored through setArgument; null is accepted.
         */
        fun newInstance(argument: String?): Fragment {
            val fragment: ArgumentFragment<String> = LayerEditorFragment()
            fragment.setArgument(argument)
            return fragment
        }
    }

}

/**
 * Returns a closure; the control is hidden only when that closure is called, not when this
 * function is.
 */
internal fun hideAddItem(addItem: VisibleControl): () -> Unit = { addItem.setVisible(false) }

// Replaces the edited layer in the project under edit and reports the result to the host.
internal fun mapTransition(editor: LayerEditorFragment.LayerEditorHost, modifiedItem: ProjectInfo, project: LayerEditorFragment) = { data: LayerInfo? ->
    if (data != null) {
        // Keeps the order of the layers and swaps only the one whose id matches: layers [A, B, C]
        // with data for B give [A, data, C]. If no id matches, the list is unchanged, but
        // setProject is still called.
        val projectLayers = (modifiedItem.layers).map { if (it.id == data.id) { data } else { it } }
        project.masterViewModel.setProject(modifiedItem.copy(layers = projectLayers))
        if (project.addMode) {
            // The event carries the layer's item count.
            project.analytics.trackLayerAdded(data.items.size)
        } else {
            project.analytics.trackLayerEdited(data.items.size)
        }
    }
    editor.onLayerSelected(data?.id)
}
