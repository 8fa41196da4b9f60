package app.render.gl

import android.opengl.EGL14
import android.opengl.EGLContext
import android.view.Surface

/**
 * Draws into a window [surface] (a preview TextureView or an encoder's input) with a context that
 * shares textures with [shared]. [recordable] asks for a config a video encoder can take.
 */
class EglWindowSurface(private val target: Surface, shared: EGLContext?, recordable: Boolean) {
    private val core = object : EglCore(shared, recordable) {
        init {
            // Left null when no config was chosen or EGL returned EGL_NO_SURFACE, so a failed
            // creation is never kept as the surface.
            surface = config?.let {
                EGL14.eglCreateWindowSurface(display, it, target, intArrayOf(EGL14.EGL_NONE), 0)
            }?.takeIf { it != EGL14.EGL_NO_SURFACE }
        }
    }

    fun makeCurrent(): Boolean = core.makeCurrent()

    fun swapBuffers(): Boolean = core.swapBuffers()

    fun release() = core.release()
}
