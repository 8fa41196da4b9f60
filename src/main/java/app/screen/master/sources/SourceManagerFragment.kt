/*
 * Shows the active project's video sources as a reorderable grid, followed by one trailing
 * clickable item. A ConcatAdapter puts the per-source views, each driven by a SourceItemPresenter,
 * ahead of the trailing widget. Project updates from the shared MasterViewModel reach the list
 * through a SourceListObserver. Drags raise moveEvent, which reorders the project's sources and
 * writes the project back with updateProject. A SourceManagerPresenter takes item events, the
 * trailing click event, a selection callback and a callback that navigates to AddSource.
 */
package app.screen.master.sources

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.components.system.BaseFragment
import app.components.ui.list.RecyclerViewWidget
import app.screen.NavigationTarget
import app.screen.layers.MultiActionClickListener
import app.screen.layers.ReorderTouchCallback
import app.screen.master.MasterViewModel
import battery.BatteryIconBinding as BatteryLevelAdapter
import com.recngo.release.R
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.source.SourceApi
import framework.cache.data.MovableCacheList
import framework.context.list.adapter.ListItemAdapter
import framework.context.list.adapter.display.LayoutItemBinder
import framework.context.list.adapter.source.SourceDataSource
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.activity.PermissionAdapter
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.text.TextViewAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import grid.GridItemDecorHelper
import grid.GridItemDecorLayoutListener
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import render.TextureRenderAdapter
import tracking.AnalyticsTracker
import utils.IllegalRendererException
import utils.RendererProvider
import utils.distinctBy

class SourceManagerFragment :
    BaseFragment<Unit>(R.layout.source_manager_fragment) {

    /**
     * The hosting activity must implement this, because item binding casts the activity to Host
     * and the cast fails otherwise.
     */
    interface Host {
        val primaryPermission: PermissionAdapter
        val secondaryPermission: PermissionAdapter
    }

    /**
     * The view model is shared with the hosting activity, so project state and navigation go
     * through the same instance as other screens of that activity.
     */
    private val viewModel: MasterViewModel by sharedViewModel()

    // Injected
    private val sourceFactory: SourceApi by inject()
    /**
     * Used only for analytics calls in this screen: the screen view, source selection and source
     * moves.
     */
    private val sourceNavigator: AnalyticsTracker by inject()

    /**
     * Carries a (from index, to index) pair from the drag callback to the reorder handler in
     * onViewCreated.
     */
    private val moveEvent =
        DataModels.DoubleTypedEvent<Int, Int>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sourceNavigator.trackScreen("sources")

        // Cache entries are keyed by the source id held in the second element of each (project,
        // source) pair.
        val sourceCache =
            MovableCacheList<String, Pair<ProjectInfo, SourceInfo>>(
                { it.second.id })

        // Items count as the same row when their source ids match, and as unchanged only when the
        // whole pair is equal.
        val dataSource = SourceDataSource(
            { second.id },
            { item1, item2 -> item1 == item2 },
            sourceCache
        )

        val itemAdapter = ListItemAdapter(
            dataSource,
            LayoutItemBinder(R.layout.videosource_item) { itemView, (project, item) ->
                val interactor = requireInteractor()
                // A new source object is built at each bind, sized to the project's video width
                // and height.
                val source = sourceFactory.createSource(item, project.videoWidth, project.videoHeight)
                // The hosting activity has to supply the preview renderer
                val hostActivity = requireActivity()
                // Binding throws if the activity cannot provide a renderer, so such an activity
                // cannot host this list.
                if (hostActivity !is RendererProvider) throw IllegalRendererException(hostActivity)
                // The final lambda lets the presenter build sources for other SourceInfo values at
                // the same project dimensions.
                SourceItemPresenter(
                    interactor,
                    item,
                    source,
                    TextureRenderAdapter(itemView.findViewById(R.id.preview)!!, hostActivity.renderer),
                    TextViewAdapter(itemView.findViewById(R.id.name)),
                    ButtonAdapter(itemView.findViewById(R.id.options)!!),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.source_type_layout)!!,
                        View.GONE
                    ),
                    BatteryLevelAdapter(itemView.findViewById(R.id.battery)!!),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.video_clip)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.image)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.selector_bg)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.transitioning_bg)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.reconnecting_bg)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.external_status_good)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.external_status_mid)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.external_status_bad)!!,
                        View.GONE
                    ),
                    ViewVisibilityAdapter(
                        itemView.findViewById(R.id.external_status_error)!!,
                        View.GONE
                    ),
                    (activity as Host).secondaryPermission,
                    (activity as Host).primaryPermission,
                    viewModel.sourceSwitchActionObservable,
                    viewLifecycleOwner,
                    { sourceInfo: SourceInfo ->
                        sourceFactory.createSource(sourceInfo, project.videoWidth, project.videoHeight)
                    }
                )
            }
        )

        // The same event goes to the trailing widget and the presenter, so trailing-item clicks
        // reach the presenter.
        val clickEvent = DataModels.Event()
        val trailing = ClickBindingWidget(clickEvent)

        // Sources come first and the trailing widget last, so its adapter position always equals
        // the number of sources.
        val layoutItemBinder = ConcatAdapter(itemAdapter, trailing)

        val rv: RecyclerView = view.findViewById(R.id.list)!!

        // clear item decorations
        rv.adapter = layoutItemBinder
        // Always removes index 0, since the remaining decorations shift down after each removal.
        while (rv.itemDecorationCount != 0)
            rv.removeItemDecorationAt(0)

        // Update RV sizing every global layout iteration.
        val buider = GridItemDecorHelper(rv,
            R.dimen.videosource_item_min_width, R.dimen.videosource_item_max_width, R.dimen.videosource_item_spacing)

        // Grid sizing is recomputed on every global layout pass from the minimum width, maximum
        // width and spacing dimensions.
        rv.viewTreeObserver.addOnGlobalLayoutListener(GridItemDecorLayoutListener(buider, null))

        // Reordering is always enabled here because the flag value is fixed at true.
        ItemTouchHelper(ReorderTouchCallback(DataModels.Value(true), moveEvent))
            .attachToRecyclerView(rv)

        // Clears the adapter when the view is destroyed, so the adapter is no longer attached to
        // the old RecyclerView.
        doOnDestroyView { rv.adapter = null }

        presenters += SourceManagerPresenter(
            itemAdapter.itemEvent,
            clickEvent,
            {
                // Selection is only tracked when the view model accepts it; the index falls back
                // to -1 with no active project or an unknown source.
                if (viewModel.onSourceSelected(it)) {
                    sourceNavigator.trackSourceSelected(
                        it,
                        viewModel.activeProjectObservable.value?.sources?.indexOf(it) ?: -1
                    )
                }
            },
            { viewModel.navigate(NavigationTarget.Master.AddSource) })

        moveEvent.observe { src, dst ->
            viewModel.activeProjectObservable.value?.let { proj ->
                proj.sources.toMutableList()
                    .apply {
                        // Moves onto the trailing item are ignored: with three sources that item
                        // sits at index 3, which fails this check.
                        if (dst < size) {
                            sourceNavigator.trackSourceMoved()
                            // With sources [A, B, C], src 0 and dst 2, removeAt gives A and leaves
                            // [B, C], then add inserts it, giving [B, C, A].
                            add(dst, removeAt(src))
                            // The reordered copy goes back through the view model, and the list
                            // refreshes from the project observer instead of being changed
                            // directly.
                            viewModel.updateProject(proj.copy(sources = this))
                        }
                    }
            }
        }

        // Handles incoming updates from Project Model itself
        viewModel.activeProjectObservable.distinctBy { it?.sources }
            .observe(viewLifecycleOwner, SourceListObserver(dataSource, 1))
    }

    /**
     * Trailing grid item; binding only attaches a click listener that fires the shared click
     * event.
     */
    class ClickBindingWidget(val clickEvent: DataModels.Event) : RecyclerViewWidget() {
        override fun bindItemView(itemView: View) {
            itemView.setOnClickListener(MultiActionClickListener(clickEvent, 1))
        }
    }

    companion object
}
