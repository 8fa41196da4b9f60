package layers

import android.opengl.EGLContext
import android.view.TextureView
import domain.model.LayerInfo
import rendering.SourceDrawContext

/**
 * A layer of a project as the renderer draws it over the sources.
 */
interface Layer {
    val id: String

    /** A draw context that composes this layer in the renderer's context. */
    fun createDrawContext(eglContext: EGLContext): SourceDrawContext

    /** A draw context that shows this layer on [target]. */
    fun createDrawContext(target: TextureView, eglContext: EGLContext?): SourceDrawContext

    /** Takes a new description of the layer (items, enabled). */
    fun update(info: LayerInfo)
}
