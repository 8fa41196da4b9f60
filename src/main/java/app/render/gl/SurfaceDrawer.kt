package app.render.gl

import android.content.Context
import android.opengl.GLES20

/**
 * Draws a finished frame (a 2D texture) over the whole window surface that is current, of
 * width x height pixels.
 */
class SurfaceDrawer(context: Context, private val width: Int, private val height: Int) {
    private val program = GlPrograms.Program(external = false)

    fun drawToSurface(textureId: Int) {
        // Framebuffer 0 is the current window surface. A RenderTarget left bound would otherwise
        // get this draw.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, width, height)
        // An opaque clear, so transparent parts of the frame show as black.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        program.draw(textureId)
    }

    fun release() = program.release()
}
