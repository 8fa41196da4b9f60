package app.screen.master.layers

import androidx.lifecycle.MutableLiveData
import app.screen.master.MasterViewModel
import domain.model.LayerItemInfo

class LayerListViewModel(
    private val clipboard: domain.services.ClipboardApi,
    private val storeManager: domain.services.StoreManagerApi,
    private val masterViewModel: MasterViewModel
) : androidx.lifecycle.ViewModel() {
    val canPaste: utils.EventLiveData<kotlin.Boolean> get() = _canPaste
    private val _canPaste = utils.EventLiveData<kotlin.Boolean>()
    val canCopy: utils.EventLiveData<kotlin.Boolean> get() = _canCopy
    private val _canCopy = utils.EventLiveData<kotlin.Boolean>()
    val selectedLayer get() = _selectedLayer
    private val _selectedLayer = MutableLiveData<domain.model.LayerInfo?>()
    val layer get() = _layer
    private val _layer = MutableLiveData<domain.model.LayerInfo?>()
    val editingText get() = _editingText
    private val _editingText = MutableLiveData<domain.model.LayerItemInfo.LayerItemText?>()
    fun updateLayerText(layerItemText: domain.model.LayerItemInfo.LayerItemText?) {
        // Editing always ends here, even when null is passed and no layer changes.
        _editingText.value = null
        _layer.value?.let { layer ->
            layerItemText?.let {
                // Only the text item with the same id is replaced; other items and non-text items
                // with that id are kept.
                _layer.value = layer.copy(
                    items = layer.items.map { item ->
                        if (item.id != it.id || item !is LayerItemInfo.LayerItemText) item else it
                    }
                )
            }
        }
    }

    fun canPasteLayers(): kotlin.Boolean {
        // Without an active project pasting is never allowed.
        return masterViewModel.activeProjectObservable.value?.let() {
            clipboard.canPaste(it.orientation)
        } ?: false
    }

    // Returns true when a subscription is required; in that case the subscription screen is opened.
    fun checkSubscription() =
        if (masterViewModel.activeProjectObservable.value?.id == "project-quickstart") {
            false
        } else {
            when {
                storeManager.isAnonymous() -> {
                    masterViewModel.navigate(app.screen.NavigationTarget.SubscriptionRequired(true))
                    true
                }
                // This branch runs only for non-anonymous users, so the flag passed is false here.
                !storeManager.canUseUnlimitedSources() -> {
                    masterViewModel.navigate(
                        app.screen.NavigationTarget.SubscriptionRequired(
                            storeManager.isAnonymous()
                        ))
                    true
                }
                else -> false
            }
        }
}
