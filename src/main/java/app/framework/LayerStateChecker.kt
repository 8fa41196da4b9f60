/*
 * Reports whether the first layer in the list is locked, and returns false for an empty list.
 */
package app.framework

import android.content.Context
import domain.model.LayerInfo
import domain.services.StoreManagerApi

class LayerStateChecker(
    val context: Context,
    val storeManagerApi: StoreManagerApi
) {

    fun isFirstLayerEnabled(layers: List<LayerInfo>): Boolean =
        layers.firstOrNull()?.isLocked ?: false
}
