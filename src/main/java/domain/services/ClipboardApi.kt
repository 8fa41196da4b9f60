package domain.services

import domain.model.LayerInfo
import domain.model.ProjectInfo

/**
 * Holds one copied layer and the orientation of the project it was copied from.
 */
interface ClipboardApi {
    fun setLayer(layer: LayerInfo?, orientation: ProjectInfo.Orientation)
    fun getLayer(): LayerInfo?
    fun getOrientation(): ProjectInfo.Orientation?
    /** True when a layer is held that was copied in this orientation. */
    fun isShownIn(orientation: ProjectInfo.Orientation): Boolean

    // The names some callers use for the members above.

    fun copiedLayer(): LayerInfo? = getLayer()
    fun copiedOrientation(): ProjectInfo.Orientation? = getOrientation()
    fun canPaste(orientation: ProjectInfo.Orientation): Boolean = isShownIn(orientation)
}
