/*
 * Invoking the action does nothing for a null view model, navigates to SubscriptionRequired when
 * not subscribed, and otherwise calls mutableCanPaste.l(true) if canPasteLayers() holds or
 * navigates to the layer editor.
 */
package app.screen.master.layers

import app.screen.NavigationTarget

internal class AddLayer1(val layerListViewModel: LayerListViewModel?) : () -> Unit {
    override fun invoke() {
        layerListViewModel?.apply {
            if (storeManager.isSubscribed()) {
                // User has an active subscription
                if (canPasteLayers()) {
                    mutableCanPaste.l(true)
                } else {
                    masterViewModel.navigate(NavigationTarget.Master.LayerEditor())
                }
            } else {
                masterViewModel.navigate(NavigationTarget.SubscriptionRequired(storeManager.subscriptionRequest()))
            }
        }
    }
}
