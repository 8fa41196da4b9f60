package app.screen.master.layers

import domain.model.LayerInfo

/**
 * Maps a [LayerInfo] element to its [String] identifier.
 */
internal object ContentLayerIdSelector : (LayerInfo) -> String {
    /**
     * The id serves as the row key, so ids must be unique within the list.
     */
    override fun invoke(layerInfo: LayerInfo): String {
        return layerInfo.id
    }
}
