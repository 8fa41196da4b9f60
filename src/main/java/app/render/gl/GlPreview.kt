package app.render.gl

import android.content.Context
import android.opengl.EGLContext
import android.view.Surface
import android.view.TextureView

/**
 * Shows textures on a TextureView, once the view has its SurfaceTexture. The window surface is
 * made on the thread that shows the first frame, sharing textures with the given context.
 */
class GlPreview(private val context: Context, private val width: Int, private val height: Int) {
    private var view: TextureView? = null
    private var shared: EGLContext? = null
    private var window: Pair<EglWindowSurface, SurfaceDrawer>? = null

    fun attach(target: TextureView, eglContext: EGLContext?) {
        release()
        view = target
        shared = eglContext
    }

    fun show(textureId: Int) {
        val target = view ?: return
        if (window == null && target.isAvailable) {
            // The window surface is made on the first call after the view becomes available, on
            // the calling thread.
            val surface = EglWindowSurface(Surface(target.surfaceTexture), shared, false)
            if (surface.makeCurrent()) {
                // A view not yet laid out reports 0, so the size given at construction is used
                // instead.
                window = Pair(surface, SurfaceDrawer(context, target.width.takeIf { it > 0 } ?: width, target.height.takeIf { it > 0 } ?: height))
            } else {
                // Released and not stored, so the next show tries again.
                surface.release()
            }
        }
        window?.let { (surface, drawer) ->
            if (surface.makeCurrent()) {
                drawer.drawToSurface(textureId)
                surface.swapBuffers()
            }
        }
    }

    fun release() {
        // The drawer's program is deleted only if its context can be made current.
        window?.let { (surface, drawer) ->
            if (surface.makeCurrent()) drawer.release()
            surface.release()
        }
        window = null
        view = null
    }
}
