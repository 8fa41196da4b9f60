package preview

import android.view.TextureView
import app.reactive.MutableValue
import domain.model.LayerInfo
import domain.streaming.render.DefaultRenderer
import layers.Layer

/**
 * The layer editor's preview: the renderer draws into the preview view, and each layer set here
 * is handed to the renderer's layer, so the preview shows the layer as it is edited.
 */
class PreviewSurfaceController(
    preview: TextureView,
    private val layer: Layer,
    renderer: DefaultRenderer
) : MutableValue<LayerInfo?> {
    private var current: LayerInfo? = null

    init {
        // Set once here, so the renderer draws into this preview from construction on.
        renderer.preview = preview
    }

    override fun getValue(): LayerInfo? = current

    override fun setValue(value: LayerInfo?) {
        current = value
        // Null is kept as the value, but the layer is not told. It stays as last updated.
        if (value != null) {
            layer.update(value)
        }
    }
}
