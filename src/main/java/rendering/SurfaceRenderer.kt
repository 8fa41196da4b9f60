/*
 * Takes a producer's frames through a SurfaceTexture on an external OES texture. For each new
 * frame it draws the frame with a rotate-and-crop texture transform into an offscreen texture of
 * the output size, which the renderer composes and the GlPreview can also show. The init block
 * makes the wrapped context current before creating the texture, program and target, and every
 * later GL step first makes it current again.
 */
package rendering

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGLContext
import android.opengl.GLES11Ext
import android.opengl.Matrix
import android.view.Surface
import android.view.TextureView
import app.render.gl.EglContextWrapper
import app.render.gl.EglWindowSurface
import app.render.gl.GlPreview
import app.render.gl.GlPrograms

/**
 * Draw context of a source that produces frames on a Surface (camera, video decoder): frames of
 * inputWidth x inputHeight arrive on [surface], are turned by [rotation] degrees, cropped to the
 * output's aspect and drawn into a texture of outputWidth x outputHeight.
 */
class SurfaceRenderer(
    private val context: Context,
    eglContext: EGLContext,
    private val inputWidth: Int,
    private val inputHeight: Int,
    private val rotation: Int,
    private val outputWidth: Int,
    private val outputHeight: Int
) : SourceDrawContext {

    private val egl = EglContextWrapper(eglContext)
    private val program: GlPrograms.Program
    private val inputTexture: Int
    private val surfaceTexture: SurfaceTexture
    private val target: GlPrograms.RenderTarget
    private val stMatrix = FloatArray(16)
    private val texMatrix = FloatArray(16)
    private val cropMatrix = FloatArray(16)
    private val preview = GlPreview(context, outputWidth, outputHeight)

    /**
     * Set by the SurfaceTexture listener, which may run on a different thread from updateFrame.
     */
    @Volatile
    private var frameAvailable = false

    /** Where the producer draws its frames. */
    val surface: Surface

    val inputSurface: Surface get() = surface

    init {
        egl.makeCurrent()
        program = GlPrograms.Program(external = true)
        inputTexture = GlPrograms.newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
        surfaceTexture = SurfaceTexture(inputTexture).apply {
            setDefaultBufferSize(inputWidth, inputHeight)
            setOnFrameAvailableListener { frameAvailable = true }
        }
        surface = Surface(surfaceTexture)
        target = GlPrograms.RenderTarget(outputWidth, outputHeight)
        // Stays identity until the first frame, so a refresh before any frame applies the crop
        // alone.
        Matrix.setIdentityM(stMatrix, 0)
        buildCropMatrix()
    }

    /**
     * Rotation about the centre, then a centred crop so the rotated input fills the output.
     */
    private fun buildCropMatrix() {
        val rotated = rotation % 180 != 0
        val inAspect = if (rotated) inputHeight.toFloat() / inputWidth else inputWidth.toFloat() / inputHeight
        val outAspect = outputWidth.toFloat() / outputHeight
        var scaleX = 1f
        var scaleY = 1f
        // For a 1920x1080 input at 0 degrees into a 1080x1080 output, inAspect 1.78 exceeds
        // outAspect 1. So scaleX is 0.5625, and only the centred 56% of the width is sampled.
        if (inAspect > outAspect) scaleX = outAspect / inAspect else scaleY = inAspect / outAspect
        Matrix.setIdentityM(cropMatrix, 0)
        Matrix.translateM(cropMatrix, 0, 0.5f, 0.5f, 0f)
        Matrix.rotateM(cropMatrix, 0, rotation.toFloat(), 0f, 0f, 1f)
        if (rotated) Matrix.scaleM(cropMatrix, 0, scaleY, scaleX, 1f) else Matrix.scaleM(cropMatrix, 0, scaleX, scaleY, 1f)
        Matrix.translateM(cropMatrix, 0, -0.5f, -0.5f, 0f)
    }

    override fun attach(target: TextureView, eglContext: EGLContext?) {
        preview.attach(target, eglContext)
    }

    override fun updateFrame() {
        // When makeCurrent fails, the flag stays set, so the pending frame is taken on a later
        // call.
        if (!frameAvailable || !egl.makeCurrent()) return
        // Cleared before updateTexImage, so a frame that arrives during the update sets it again.
        frameAvailable = false
        surfaceTexture.updateTexImage()
        surfaceTexture.getTransformMatrix(stMatrix)
        draw()
    }

    override fun refresh() {
        if (egl.makeCurrent()) draw()
    }

    private fun draw() {
        // Texture coordinates pass through the crop first, then through the SurfaceTexture's
        // transform.
        Matrix.multiplyMM(texMatrix, 0, stMatrix, 0, cropMatrix, 0)
        target.begin()
        program.draw(inputTexture, texMatrix)
        target.end()
        preview.show(target.texture)
    }

    /** A source draws nothing over other pictures. */
    override fun applyLayer(textureId: Int): Int = textureId

    override fun textureId(): Int = target.texture

    override fun release() {
        // GL objects are deleted only with the context current. Everything else is released
        // regardless, with the context released last.
        if (egl.makeCurrent()) {
            program.release()
            target.release()
        }
        preview.release()
        surface.release()
        surfaceTexture.release()
        egl.release()
    }
}
