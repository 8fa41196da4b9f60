/*
 * Keeps one LayerRenderer per layer id and creates it on the first request. Later requests for the
 * same id return the cached renderer, even when width, height or other layer info differ.
 */
package domain.streaming

import android.content.Context
import domain.model.LayerInfo
import layers.Layer
import layers.LayerProvider
import app.render.LayerRenderer
import java.util.HashMap

class LayerSourceCache(
    private val context: Context
) : LayerProvider {
    private val layerSources = HashMap<String, Layer>()
    override fun getSource(layerInfo: LayerInfo, width: Int, height: Int): Layer {
        return layerSources.getOrPut(layerInfo.id) {
            LayerRenderer(context, width, height, layerInfo)
        }
    }
}
