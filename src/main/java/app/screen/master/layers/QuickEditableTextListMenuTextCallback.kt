/*
 * When invoked, puts the chosen text item into the view model's editing slot and records a
 * layer_text_edit analytics event.
 */
package app.screen.master.layers

import domain.model.LayerItemInfo
import kotlin.Lazy
import tracking.AnalyticsTracker

class QuickEditableTextListMenuTextCallback(
    private val layerListViewModel: LayerListViewModel,
    private val analyticsDelegate: Lazy<AnalyticsTracker>
) : (LayerItemInfo.LayerItemText) -> Unit {
    override fun invoke(text: LayerItemInfo.LayerItemText) {
        val item = text
        layerListViewModel.mutableEditingText.value = item
        analyticsOf(analyticsDelegate).trackEvent("layer_text_edit")
    }
}
