package app.screen.master.sources

import domain.model.ProjectInfo
import domain.model.SourceInfo
import framework.cache.data.BaseCacheList
import framework.context.list.adapter.source.CacheSource
import ui.VisibleControl

/** The source list's items: each source of the project, paired with the project. */
typealias SourceListDataSource = CacheSource<String, Pair<ProjectInfo, SourceInfo>>

/**
 * Puts the project's sources into the list's cache: with the same sources in the same order the
 * changed ones are updated in place, otherwise the list is rebuilt in the new order.
 */
fun SourceListDataSource.setItems(items: List<Pair<ProjectInfo, SourceInfo>>) {
    // The cache is read as a keyed list of these pairs.
    @Suppress("UNCHECKED_CAST")
    val list = cache as BaseCacheList<String, Pair<ProjectInfo, SourceInfo>>
    val keys = items.map { list.key(it) }
    // The whole key sequence is compared, so the same sources in a new order, such as [a, b]
    // becoming [b, a], rebuild the list.
    if (list.items.map { list.key(it) } == keys) {
        val byKey = items.associateBy { list.key(it) }
        // Every key is refreshed from the new item with the same key.
        list.updateFrom(0, keys.toMutableSet(), { byKey[list.key(it)] }, null)
    } else {
        // Emptied, then refilled in the new order.
        list.clear {}
        items.forEach { list.addOrUpdate(it, null) }
    }
}

/** Moves the item's selection marker once the switch's transition is over. */
internal suspend fun updateMarkers(
    action: app.screen.master.MasterViewModel.SourceSwitchAction,
    selectionMarker: VisibleControl,
    presenter: SourceItemPresenter,
    transitioningMarker: VisibleControl
) = presenter.markSelection(action, selectionMarker, transitioningMarker)
