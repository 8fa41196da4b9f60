/*
 * Creates an EGL display, an RGBA8888 OpenGL ES 2 config and a context when constructed.
 * Subclasses supply the surface, after which makeCurrent binds the surface and context, and
 * release tears them down, unbinding first.
 */
package app.render.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface

/**
 * An OpenGL ES 2 context on the default display, sharing textures with [shared] when given, and
 * one surface drawn to with it.
 */
internal open class EglCore(shared: EGLContext?, recordable: Boolean) {

    /**
     * eglInitialize writes the major version to version[0] and the minor version to version[1].
     */
    val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY).also {
        val version = IntArray(2)
        EGL14.eglInitialize(it, version, 0, version, 1)
    }

    /**
     * Asks for at most one matching config; when none matches, config is null and so is context.
     */
    val config: EGLConfig? = run {
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT
        )
        // Recordable configs give surfaces that a video encoder can take frames from.
        if (recordable) attributes += listOf(EGL_RECORDABLE_ANDROID, 1)
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        EGL14.eglChooseConfig(display, attributes.toIntArray(), 0, configs, 0, 1, count, 0)
        configs[0]
    }

    val context: EGLContext? = config?.let {
        EGL14.eglCreateContext(
            display, it, shared ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
    }?.takeIf { it != EGL14.EGL_NO_CONTEXT }

    /**
     * Set only by subclasses; while it is null, makeCurrent and swapBuffers return false.
     */
    var surface: EGLSurface? = null
        protected set

    fun makeCurrent(): Boolean {
        val target = surface ?: return false
        if (context == null) return false
        return EGL14.eglMakeCurrent(display, target, target, context)
    }

    fun swapBuffers(): Boolean {
        val target = surface ?: return false
        return EGL14.eglSwapBuffers(display, target)
    }

    open fun release() {
        // Unbinds first so the surface and context are not current when destroyed; surface is then
        // cleared, so later makeCurrent calls return false.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        surface?.let { EGL14.eglDestroySurface(display, it) }
        surface = null
        context?.let { EGL14.eglDestroyContext(display, it) }
    }

    companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
