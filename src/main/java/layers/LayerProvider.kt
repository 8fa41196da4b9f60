package layers

import domain.model.LayerInfo

/**
 * Gives the drawable Layer for a layer description, at the project's video size.
 */
interface LayerProvider {
    fun getSource(layerInfo: LayerInfo, width: Int, height: Int): Layer

    /**
     * Another name for getSource; it adds nothing of its own.
     */
    fun generate(layerInfo: LayerInfo, width: Int, height: Int): Layer = getSource(layerInfo, width, height)
}
