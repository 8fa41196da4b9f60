package render

import android.view.TextureView
import app.reactive.MutableValue
import domain.source.Source
import rendering.RendererContract

/**
 * Shows the source set on it in a preview TextureView, drawn by the studio renderer.
 */
class TextureRenderAdapter(
    private val textureView: TextureView,
    private val renderer: RendererContract
) : MutableValue<Source?> {
    private var source: Source? = null

    override fun getValue(): Source? = source

    override fun setValue(value: Source?) {
        // Setting the same source again does not attach it a second time.
        if (value == source) return
        source = value
        // Null is stored, but the renderer is not told about it.
        if (value != null) renderer.attachSource(textureView, value)
    }
}
