package domain.source

import android.opengl.EGLContext
import android.view.TextureView
import rendering.SourceDrawContext

/**
 * A video input of a project (local or remote camera, video file, image). It draws its frames
 * through a SourceDrawContext made on an EGL context shared with the renderer.
 *
 * Implementations name the same members differently (createRenderer or startDecoding, renderer or
 * getOutput); each pair below defaults to the other, so an implementation overrides one of them.
 */
interface Source {
    val id: String

    /**
     * Each pair of defaults calls the other. An implementation that overrides neither would
     * recurse until the stack overflows.
     */
    fun createRenderer(eglContext: EGLContext): SourceDrawContext? = startDecoding(eglContext)

    fun startDecoding(context: EGLContext): SourceDrawContext? = createRenderer(context)

    val renderer: SourceDrawContext? get() = getOutput()

    fun getOutput(): SourceDrawContext? = renderer

    /** The draw context made last, if any. */
    val drawContext: SourceDrawContext? get() = renderer

    /**
     * Makes the draw context on [eglContext] and shows its frames on [target] as well; null when
     * the source has no frames to draw (a video that cannot be opened), so the renderer skips it.
     */
    fun createDrawContext(target: TextureView, eglContext: EGLContext?): SourceDrawContext? {
        // A null eglContext throws IllegalStateException before any renderer is made. A null
        // renderer returns null without attaching the view.
        val drawContext = createRenderer(checkNotNull(eglContext) { "No shared EGL context" }) ?: return null
        // The view is attached on the same EGL context the frames were made on.
        drawContext.attach(target, eglContext)
        return drawContext
    }

    fun release()
}
