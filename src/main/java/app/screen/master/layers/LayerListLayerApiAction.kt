package app.screen.master.layers

import domain.model.LayerInfo
import domain.model.ProjectInfo
import callbacks.Callback1
import layerapi.Layer
import layerapi.LayerApi

/**
 * A callback to generate the correct Layer api object.
 */
private class LayerListLayerApi(val layerApi: LayerApi, val project: ProjectInfo) : Callback1<LayerInfo, Layer> {
    /**
     * Uses the video size of the project captured at construction, not the current one.
     */
    override fun invoke(layerInfo: LayerInfo) =
        layerApi.generate(layerInfo, project.videoWidth, project.videoHeight)
}
