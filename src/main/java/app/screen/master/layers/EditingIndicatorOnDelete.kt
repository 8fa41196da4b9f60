package app.screen.master.layers

import domain.model.LayerInfo
import kotlin.Lazy
import tracking.AnalyticsTracker

/**
 * Click handler for the delete action of a layer item in edit mode.
 * Handles layer deletion and tracks the event for analytics.
 *
 * @param onDeleteLayer Callback to handle layer deletion
 * @param item Layer information
 * @param analyticsDelegate Lazy initialized analytics tracker
 */
internal class EditingIndicatorOnDelete(
    private val onDeleteLayer: (LayerInfo) -> Unit,
    private val item: LayerInfo,
    private val analyticsDelegate: Lazy<AnalyticsTracker>
) : () -> Any {
    /**
     * Deletion runs before tracking, so the tracker is only resolved on first delete and a
     * throwing delete callback skips the analytics event.
     */
    override fun invoke(): Any {
        onDeleteLayer(item)
        val value: AnalyticsTracker = analyticsDelegate.value
        value.trackLayerDeletion()
        return Unit
    }
}
