package rendering

import android.opengl.EGLContext
import android.view.TextureView

/**
 * The GL side of a source or layer: it turns the latest input frame into a texture the renderer
 * composes (textureId), may also show it on a TextureView (attach), and for layers draws itself
 * over a given texture (applyLayer).
 */
interface SourceDrawContext {
    /** Shows the frames on [target] too, with a context sharing textures with [eglContext]. */
    fun attach(target: TextureView, eglContext: EGLContext?)

    /** Takes the newest input frame, if one arrived, and draws it. */
    fun updateFrame()

    /** Draws the current frame again (after a change of what is drawn over it). */
    fun refresh()

    /** Returns a texture holding [textureId] with this context's content drawn over it. */
    fun applyLayer(textureId: Int): Int

    /** The texture with the current frame. */
    fun textureId(): Int

    /**
     * SurfaceRenderer frees its GL objects, preview, input surface and EGL wrapper here.
     */
    fun release()
}
