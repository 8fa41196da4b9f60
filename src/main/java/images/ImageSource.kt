/*
 * Turns the picture at a content URI into a GL texture source. loadBitmap reads the picture and
 * centre-crops it to the source's size. The inner draw context uploads it, draws it flipped into
 * its own render target and shows that target's texture on a preview. The context made by
 * createRenderer stays in renderer until release().
 */
package images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.opengl.EGLContext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.TextureView
import app.render.gl.EglContextWrapper
import app.render.gl.GlPreview
import app.render.gl.GlPrograms
import domain.source.Source
import rendering.SourceDrawContext

/**
 * A still picture as a source: the image at [uri] is scaled to cover width x height (centre
 * cropped) and shown as a texture.
 */
class ImageSource(
    private val uri: Uri,
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val sourceId: String
) : Source {

    override val id: String get() = sourceId

    override var renderer: SourceDrawContext? = null
        private set

    override fun createRenderer(eglContext: EGLContext): SourceDrawContext =
        ImageDrawContext(eglContext).also { renderer = it }

    override fun release() {
        renderer?.release()
        renderer = null
    }

    /** The picture at the source's size; null when it cannot be read. */
    private fun loadBitmap(): Bitmap? {
        // A failed open, a thrown exception or an undecodable stream all end here with null, so no
        // bitmap is drawn.
        val image = try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        // The larger ratio makes the picture cover both sides. For example, a 400x200 image and a
        // 100x100 source give scale 0.5 and a 200x200 crop at left 100, top 0, which is the middle
        // square scaled down.
        val scale = maxOf(width.toFloat() / image.width, height.toFloat() / image.height)
        val cropWidth = (width / scale).toInt().coerceAtMost(image.width)
        val cropHeight = (height / scale).toInt().coerceAtMost(image.height)
        val left = (image.width - cropWidth) / 2
        val top = (image.height - cropHeight) / 2
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(result).drawBitmap(image, Rect(left, top, left + cropWidth, top + cropHeight), Rect(0, 0, width, height), null)
        image.recycle()
        return result
    }

    private inner class ImageDrawContext(eglContext: EGLContext?) : SourceDrawContext {
        private val egl = EglContextWrapper(eglContext)
        private val program: GlPrograms.Program
        private val texture: Int
        private val target: GlPrograms.RenderTarget
        private val preview = GlPreview(context, width, height)
        private var drawn = false

        init {
            // The wrapper's context is made current first, so the program, texture and target are
            // created in it.
            egl.makeCurrent()
            program = GlPrograms.Program(external = false)
            texture = GlPrograms.newTexture(GLES20.GL_TEXTURE_2D)
            target = GlPrograms.RenderTarget(width, height)
        }

        override fun attach(target: TextureView, eglContext: EGLContext?) = preview.attach(target, eglContext)

        /**
         * Once a refresh has got past makeCurrent, the target keeps its last drawing and is not
         * redrawn here.
         */
        override fun updateFrame() {
            if (!drawn) refresh()
        }

        override fun refresh() {
            // Without a current context nothing is drawn and drawn stays false, so the next
            // updateFrame tries again.
            if (!egl.makeCurrent()) return
            loadBitmap()?.let { bitmap ->
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                bitmap.recycle()
            }
            target.begin()
            program.draw(texture, FLIP_Y)
            target.end()
            drawn = true
            preview.show(target.texture)
        }

        /**
         * The texture passes through unchanged.
         */
        override fun applyLayer(textureId: Int): Int = textureId

        override fun textureId(): Int = target.texture

        override fun release() {
            // GL objects are deleted only when the context can be made current, while the preview
            // and the wrapper are released either way.
            if (egl.makeCurrent()) {
                program.release()
                target.release()
                GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            }
            preview.release()
            egl.release()
        }
    }

    private companion object {
        /** Bitmaps are uploaded top row first; GL textures start at the bottom. */
        val FLIP_Y = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)
    }
}
