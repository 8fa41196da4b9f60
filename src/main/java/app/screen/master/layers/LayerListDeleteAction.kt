/*
 * Removes a layer from the active project, acting as a reference to LayerListViewModel.onDelete
 * bound to the given receiver.
 */
package app.screen.master.layers

import domain.model.LayerInfo
import callbacks.Callback1
import kotlin.jvm.internal.FunctionReferenceImpl

private class LayerListDeleteAction(receiver: Any) : Callback1<LayerInfo, Unit>,
    FunctionReferenceImpl(1, receiver, LayerListViewModel::class.java, "onDelete", "onDelete(Ldomain/model/LayerInfo;)V", 0) {
    override fun invoke(layer: LayerInfo) {
        // Only a LayerListViewModel receiver works; any other type throws ClassCastException here.
        val layerListViewModel = receiver as LayerListViewModel
        when {
            // The lock is tested first, so checkSubscription is never called for locked layers.
            layer.isLocked -> Unit
            layerListViewModel.checkSubscription() -> Unit
            else -> layerListViewModel.masterViewModel
                .activeProjectObservable
                .get()
                ?.let { project ->
                    layerListViewModel.masterViewModel.updateProject(
                        project.copy(
                            layers = project.layers.filterNot { it.id == layer.id }
                        )
                    )
                }
        }
    }
}
