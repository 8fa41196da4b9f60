package app.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.opengl.EGLContext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.TextureView
import app.render.gl.EglContextWrapper
import app.render.gl.GlPreview
import app.render.gl.GlPrograms
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.Transition
import layers.Layer
import rendering.SourceDrawContext

/**
 * A project layer drawn for the renderer: its items (rectangles, texts, images, placed in
 * fractions of the video size) are painted into a bitmap of width x height, which is drawn over
 * the picture while the layer is enabled.
 */
class LayerRenderer(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    info: LayerInfo
) : Layer {

    /**
     * update replaces the whole description, while paint reads it on the draw context's thread.
     */
    @Volatile
    private var info: LayerInfo = info

    /** Bumped on every update, so draw contexts know their texture is stale. */
    @Volatile
    private var version = 0

    override val id: String get() = info.id

    /** Shown while the layer is enabled; drawn only then. */
    @Volatile
    override var visible: Boolean = info.isEnabled

    override val enterTransition: Transition.Enter? get() = info.enter
    override val exitTransition: Transition.Exit? get() = info.exit

    override fun update(info: LayerInfo) {
        this.info = info
        visible = info.isEnabled
        // Bumped last, after info and visible, so a draw context that sees the new version paints
        // the new description.
        version++
    }

    override fun createDrawContext(eglContext: EGLContext): SourceDrawContext = LayerDrawContext(eglContext)

    override fun createDrawContext(target: TextureView, eglContext: EGLContext?): SourceDrawContext =
        LayerDrawContext(eglContext).also { it.attach(target, eglContext) }

    /** Paints the items of the current description. */
    fun paint(): Bitmap {
        // A new bitmap of width × height × 4 bytes on every paint. For example, 1280×720 gives
        // 3,686,400 bytes.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (item in info.items) {
            val p = item.position
            // Positions are fractions of the picture. For example, left 0.25 on a width of 1280
            // gives x = 320.
            val rect = RectF(p.left * width, p.top * height, (p.left + p.width) * width, (p.top + p.height) * height)
            when (item) {
                is LayerItemInfo.LayerItemRect -> canvas.drawRect(rect, Paint().apply { color = item.color.toArgb() })
                is LayerItemInfo.LayerItemText -> drawText(canvas, rect, item.text)
                is LayerItemInfo.LayerItemImage -> loadImage(item.uri)?.let { canvas.drawBitmap(it, null, rect, Paint(Paint.FILTER_BITMAP_FLAG)) }
            }
        }
        return bitmap
    }

    private fun drawText(canvas: Canvas, rect: RectF, text: LayerItemInfo.LayerText) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = text.color.toArgb()
            // Font sizes are given for a 720 pixel high picture.
            textSize = text.fontSize * height / 720f
            typeface = Typeface.create(text.fontName, Typeface.NORMAL)
            textAlign = when (text.align) {
                LayerItemInfo.LayerTextAlign.LEFT -> Paint.Align.LEFT
                LayerItemInfo.LayerTextAlign.CENTER -> Paint.Align.CENTER
                LayerItemInfo.LayerTextAlign.RIGHT -> Paint.Align.RIGHT
            }
        }
        val x = when (text.align) {
            LayerItemInfo.LayerTextAlign.LEFT -> rect.left
            LayerItemInfo.LayerTextAlign.CENTER -> rect.centerX()
            LayerItemInfo.LayerTextAlign.RIGHT -> rect.right
        }
        // ascent() is negative, so the first line's top sits at the rect's top.
        var y = rect.top - paint.ascent()
        for (line in text.text.split('\n')) {
            canvas.drawText(line, x, y, paint)
            // Lines are spaced by fontSpacing and are not clipped to the rect.
            y += paint.fontSpacing
        }
    }

    /**
     * Any failure, or a null stream, gives null, and the image item is skipped.
     */
    private fun loadImage(uri: String): Bitmap? = try {
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * Holds the layer's texture in a context sharing with the renderer; applyLayer draws it over
     * the given texture into a texture of its own.
     */
    private inner class LayerDrawContext(eglContext: EGLContext?) : SourceDrawContext {
        private val egl = EglContextWrapper(eglContext)
        private val program: GlPrograms.Program
        private val layerTexture: Int
        private val target: GlPrograms.RenderTarget
        private val preview = GlPreview(context, width, height)
        /**
         * -1 never equals version, which starts at 0, so the first updateFrame uploads.
         */
        private var uploaded = -1

        /**
         * The context is made current first, so the program, texture and target belong to it.
         */
        init {
            egl.makeCurrent()
            program = GlPrograms.Program(external = false)
            layerTexture = GlPrograms.newTexture(GLES20.GL_TEXTURE_2D)
            target = GlPrograms.RenderTarget(width, height)
        }

        override fun attach(target: TextureView, eglContext: EGLContext?) = preview.attach(target, eglContext)

        override fun updateFrame() {
            if (uploaded != version) refresh()
        }

        override fun refresh() {
            if (!egl.makeCurrent()) return
            // version is read before painting. An update during paint leaves uploaded behind, and
            // the next updateFrame paints again.
            val current = version
            val bitmap = paint()
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layerTexture)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            // texImage2D has copied the pixels, so the bitmap can be freed here.
            bitmap.recycle()
            uploaded = current
            preview.show(layerTexture)
        }

        override fun applyLayer(textureId: Int): Int {
            // When the layer is hidden, or there is no current context, the input texture is
            // passed through unchanged.
            if (!visible || !egl.makeCurrent()) return textureId
            target.begin()
            // The picture is drawn first, then the layer is blended over it by its alpha.
            program.draw(textureId)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            program.draw(layerTexture, FLIP_Y)
            GLES20.glDisable(GLES20.GL_BLEND)
            target.end()
            return target.texture
        }

        override fun textureId(): Int = layerTexture

        override fun release() {
            // GL objects are deleted only when the context can be made current. The preview and
            // the context are released in any case.
            if (egl.makeCurrent()) {
                program.release()
                target.release()
                GLES20.glDeleteTextures(1, intArrayOf(layerTexture), 0)
            }
            preview.release()
            egl.release()
        }
    }

    companion object {
        /** Bitmaps are uploaded top row first; GL textures start at the bottom. */
        private val FLIP_Y = floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f)

        /** Turns a text item's font id into the typeface its text is drawn with. */
        val fontResolver = FontResolver
    }

    object FontResolver {
        /**
         * The context is not used. The result is the same typeface drawText creates.
         */
        fun resolve(context: Context, fontName: String?): Typeface = Typeface.create(fontName, Typeface.NORMAL)
    }
}
