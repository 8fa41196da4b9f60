/*
 * Layer click handler whose invoke ignores the LayerInfo and does nothing.
 */
package app.screen.master.layers

import domain.model.LayerInfo

internal object ContentOnItemClick : (LayerInfo) -> Unit {
    override fun invoke(info: LayerInfo) {
    }
}
