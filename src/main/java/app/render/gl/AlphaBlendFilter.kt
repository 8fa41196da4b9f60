package app.render.gl

import android.content.Context
import android.opengl.GLES20

/**
 * Draws one texture, or the blend of two (B over A with alpha, B moved by x/y pixels), into a
 * texture of width x height: [textureId].
 */
class AlphaBlendFilter(context: Context, private val width: Int, private val height: Int) {
    /**
     * A GL context must be current when this is built, and on every draw.
     */
    private val program = GlPrograms.Program(external = false)
    private val target = GlPrograms.RenderTarget(width, height)

    val textureId: Int get() = target.texture

    fun drawTexture(textureId: Int) {
        target.begin()
        program.draw(textureId)
        target.end()
    }

    fun drawTexture(textureA: Int, textureB: Int, alpha: Float, x: Int, y: Int) {
        target.begin()
        program.draw(textureA)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Pixels are turned into clip-space units of 2/size. For example, x = 64 on a width of
        // 1280 gives 0.1.
        program.draw(textureB, alpha = alpha, offsetX = 2f * x / width, offsetY = 2f * y / height)
        GLES20.glDisable(GLES20.GL_BLEND)
        target.end()
    }

    fun release() {
        target.release()
        program.release()
    }
}
