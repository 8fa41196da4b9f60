/*
 * Holds one layer together with the orientation it was set for, as a ClipboardApi. setLayer
 * replaces both at once, and isShownIn is true only when a layer is held and the stored
 * orientation equals the one asked about; a null layer therefore always reports false.
 */
package domain.services

import domain.model.LayerInfo
import domain.model.ProjectInfo

import framework.logger.Logger

class LayerOrientationHolder(private val loggerOld: Logger) : ClipboardApi {
    private var layer: LayerInfo? = null
    private var orientation: ProjectInfo.Orientation? = null

    override fun setLayer(layer: LayerInfo?, orientation: ProjectInfo.Orientation) {
        this.layer = layer
        this.orientation = orientation
    }

    override fun getOrientation(): ProjectInfo.Orientation? = orientation

    override fun isShownIn(orientation: ProjectInfo.Orientation): Boolean {
        return layer != null && this.orientation == orientation
    }

    override fun getLayer(): LayerInfo? = layer
}
