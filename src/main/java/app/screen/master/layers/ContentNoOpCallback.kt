/*
 * Layer-to-LayerApi provider that returns null for every LayerInfo it gets.
 */
package app.screen.master.layers

import api.LayerApi
import domain.model.LayerInfo

internal object ContentNoOpCallback : (LayerInfo) -> LayerApi? {
    override fun invoke(info: LayerInfo): LayerApi? {
        return null
    }
}
