package app.screen.master.layers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.screen.NavigationTarget
import app.screen.master.MasterViewModel
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import ids.LayerIdGenerator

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
                !storeManager.canUseUnlimitedSources -> {
                    masterViewModel.navigate(
                        app.screen.NavigationTarget.SubscriptionRequired(
                            storeManager.isAnonymous()
                        ))
                    true
                }
                else -> false
            }
        }

    /** The layer whose options popup is shown; null hides it. */
    val layerOptions: LiveData<LayerInfo?> get() = _selectedLayer
    val layerOptionsTarget: MutableLiveData<LayerInfo?> get() = _selectedLayer

    /** The layer whose texts are being quick edited (the edited copy); null closes the editor. */
    val quickEdit: LiveData<LayerInfo?> get() = _layer
    val quickEditTarget: MutableLiveData<LayerInfo?> get() = _layer

    /** The text item whose text is being typed; null closes the text dialog. */
    val editedTextItem: LiveData<LayerItemInfo.LayerItemText?> get() = _editingText

    /** True while the "layer copied in another orientation" notice is shown. */
    val showOrientationError: LiveData<Boolean> get() = _canCopy

    fun showLayerOptions(layer: LayerInfo) {
        _selectedLayer.value = layer
    }

    fun showQuickTextEdit(layer: LayerInfo) {
        _selectedLayer.value = null
        _layer.value = layer
    }

    fun editTextItem(item: LayerItemInfo.LayerItemText) {
        _editingText.value = item
    }

    fun closeTextEditor() = updateLayerText(null)

    fun updateTextItem(item: LayerItemInfo.LayerItemText, text: String) =
        updateLayerText(item.copy(text = item.text.copy(text = text)))

    /** Puts the quick edited layer into the project in place of the old one and ends the edit. */
    fun saveQuickEdit() {
        val edited = _layer.value
        _layer.value = null
        if (edited != null) {
            updateLayers { layers -> layers.map { if (it.id == edited.id) edited else it } }
        }
    }

    fun dismissOrientationError() {
        _canCopy.setValue(false)
    }

    /** The add row: without a subscription the subscription screen opens; with a layer to paste
     * the new-or-paste choice is shown, else the editor opens for a new layer. */
    fun addLayer() {
        if (checkSubscription()) return
        if (canPasteLayers()) {
            _canPaste.setValue(true)
        } else {
            masterViewModel.navigate(NavigationTarget.Master.LayerEditor())
        }
    }

    fun newLayer() {
        _canPaste.setValue(false)
        masterViewModel.navigate(NavigationTarget.Master.LayerEditor())
    }

    /**
     * Adds a copy of the clipboard's layer, under a new id, after the project's layers; true when
     * it was added.
     */
    fun pasteLayer(): Boolean {
        _canPaste.setValue(false)
        val project = masterViewModel.activeProjectObservable.value ?: return false
        val copied = clipboard.copiedLayer() ?: return false
        if (clipboard.copiedOrientation() != project.orientation) {
            _canCopy.setValue(true)
            return false
        }
        val pasted = copied.copy(id = LayerIdGenerator.generate(project.layers))
        masterViewModel.updateProject(project.copy(layers = project.layers + pasted))
        return true
    }

    fun dismissPaste() {
        _canPaste.setValue(false)
    }

    fun copyLayer(layer: LayerInfo) {
        masterViewModel.activeProjectObservable.value?.let { clipboard.setLayer(layer, it.orientation) }
    }

    /** Locked layers and users without a subscription (outside the demo project) change nothing. */
    fun toggleLayer(layer: LayerInfo) {
        if (layer.isLocked || checkSubscription()) return
        updateLayers { layers -> layers.map { if (it.id == layer.id) it.copy(isEnabled = !layer.isEnabled) else it } }
    }

    fun deleteLayer(layer: LayerInfo) {
        if (layer.isLocked || checkSubscription()) return
        updateLayers { layers -> layers.filterNot { it.id == layer.id } }
    }

    /** Moves the layer at [from] to [to] (list positions); locked layers keep their place. */
    fun moveLayer(from: Int, to: Int) {
        val layers = masterViewModel.activeProjectObservable.value?.layers ?: return
        if (from == to || from !in layers.indices || to !in layers.indices) return
        if (layers[from].isLocked || layers[to].isLocked || checkSubscription()) return
        updateLayers { it.toMutableList().apply { add(to, removeAt(from)) } }
    }

    private fun updateLayers(change: (List<LayerInfo>) -> List<LayerInfo>) {
        masterViewModel.activeProjectObservable.value?.let { project ->
            masterViewModel.updateProject(project.copy(layers = change(project.layers)))
        }
    }
}
