/*
 * Ends text editing by setting mutableEditingText to null, then logs a layer_text_edit event
 * through the lazily resolved tracker.
 */
package app.screen.master.layers

import callbacks.ActionSource
import tracking.AnalyticsTracker

private class QuickEditableTextListMenuEdit(
    val layerListViewModel: LayerListViewModel,
    val analytics: Lazy<AnalyticsTracker>,
) : ActionSource<Unit> {
    override fun invoke() {
        layerListViewModel.mutableEditingText.set(null)
        analytics.value.event("layer_text_edit")
    }
}
