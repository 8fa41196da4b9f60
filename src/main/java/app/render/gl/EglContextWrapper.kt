package app.render.gl

import android.opengl.EGL14
import android.opengl.EGLContext

/**
 * A GL context of its own (with a 1x1 offscreen surface) for drawing into textures; its
 * [eglContext] is what other contexts share textures with.
 */
class EglContextWrapper(shared: EGLContext?) {
    private val core = object : EglCore(shared, false) {
        init {
            // A 1×1 pbuffer gives makeCurrent a surface. Without a config, or on failure, the
            // surface stays null and makeCurrent returns false.
            surface = config?.let {
                EGL14.eglCreatePbufferSurface(display, it, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            }?.takeIf { it != EGL14.EGL_NO_SURFACE }
        }
    }

    val eglContext: EGLContext? get() = core.context

    fun makeCurrent(): Boolean = core.makeCurrent()

    fun swapBuffers(): Boolean = core.swapBuffers()

    fun release() = core.release()
}
