/*
 * Compiles and links the shader programs, holds the quad and texture-coordinate buffers that every
 * draw shares, and provides offscreen render targets. A caller creates a Program with a GL context
 * current, binds a RenderTarget with begin, calls draw once for each texture to layer, then calls
 * end. The target's texture is later drawn again elsewhere, for example by SurfaceDrawer onto a
 * window. Every GL call here acts on the context current on the calling thread, so these objects
 * must be created, used and released with a context current that can see them.
 */
package app.render.gl

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Shader programs and helpers shared by the GL drawing classes: a full-screen quad drawn with a
 * 2D or an external (camera / decoder) texture, optionally mixing a second texture.
 */
internal object GlPrograms {

    /**
     * The vertex shader adds uOffset to the clip-space position, so an offsetX of 2 moves the quad
     * a full viewport width to the right. uTexMatrix transforms the texture coordinates, and
     * IDENTITY leaves them unchanged.
     */
    private const val VERTEX = """
        attribute vec4 aPosition;
        attribute vec2 aTexCoord;
        uniform mat4 uTexMatrix;
        uniform vec2 uOffset;
        varying vec2 vTexCoord;
        void main() {
            gl_Position = vec4(aPosition.xy + uOffset, 0.0, 1.0);
            vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
        }
    """

    /**
     * Both fragment shaders keep the texel's colour and scale only its alpha, so with uAlpha 0.5
     * an opaque texel is written with alpha 0.5. Blending is not enabled here.
     */
    private const val FRAGMENT_2D = """
        precision mediump float;
        varying vec2 vTexCoord;
        uniform sampler2D uTexture;
        uniform float uAlpha;
        void main() {
            vec4 c = texture2D(uTexture, vTexCoord);
            gl_FragColor = vec4(c.rgb, c.a * uAlpha);
        }
    """

    /**
     * This shader matches FRAGMENT_2D, except that it needs the OES extension and a
     * samplerExternalOES, which samples textures bound to GL_TEXTURE_EXTERNAL_OES.
     */
    private const val FRAGMENT_EXTERNAL = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTexCoord;
        uniform samplerExternalOES uTexture;
        uniform float uAlpha;
        void main() {
            vec4 c = texture2D(uTexture, vTexCoord);
            gl_FragColor = vec4(c.rgb, c.a * uAlpha);
        }
    """

    /**
     * A column-major 4x4 identity matrix, used as the default texMatrix.
     */
    val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    /**
     * These are triangle-strip corners in clip space: bottom-left, bottom-right, top-left,
     * top-right. texCoords lists the same corners in the same order, so texture coordinate (0,0)
     * lands at the bottom-left.
     */
    private val quad: FloatBuffer = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val texCoords: FloatBuffer = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    /**
     * Allocates 4 bytes per float in native byte order, the direct memory that
     * glVertexAttribPointer reads. Resetting the position to 0 after the put makes GL read from
     * the first value.
     */
    fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }

    /** A program for one kind of texture; built in the GL context that is current. */
    class Program(external: Boolean) {
        /**
         * Linking runs in the constructor, so a GL context must already be current on this thread.
         */
        val id: Int = link(VERTEX, if (external) FRAGMENT_EXTERNAL else FRAGMENT_2D)
        private val target = if (external) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
        /**
         * Attribute and uniform locations are looked up once after linking, and every draw reuses
         * them.
         */
        private val aPosition = GLES20.glGetAttribLocation(id, "aPosition")
        private val aTexCoord = GLES20.glGetAttribLocation(id, "aTexCoord")
        private val uTexMatrix = GLES20.glGetUniformLocation(id, "uTexMatrix")
        private val uOffset = GLES20.glGetUniformLocation(id, "uOffset")
        private val uAlpha = GLES20.glGetUniformLocation(id, "uAlpha")
        private val uTexture = GLES20.glGetUniformLocation(id, "uTexture")

        /**
         * Draws [texture] over the whole viewport, moved by (offsetX, offsetY) in clip units.
         */
        fun draw(texture: Int, texMatrix: FloatArray = IDENTITY, alpha: Float = 1f, offsetX: Float = 0f, offsetY: Float = 0f) {
            // The texture is bound to unit 0 and uTexture is pointed at unit 0. Afterwards the
            // attributes are disabled and the texture is unbound, so the next draw starts from
            // that state.
            GLES20.glUseProgram(id)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(target, texture)
            GLES20.glUniform1i(uTexture, 0)
            GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0)
            GLES20.glUniform2f(uOffset, offsetX, offsetY)
            GLES20.glUniform1f(uAlpha, alpha)
            GLES20.glEnableVertexAttribArray(aPosition)
            // The stride of 8 bytes is two 4-byte floats per vertex, so the data is tightly
            // packed.
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, quad)
            GLES20.glEnableVertexAttribArray(aTexCoord)
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords)
            // Four strip vertices make two triangles that cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPosition)
            GLES20.glDisableVertexAttribArray(aTexCoord)
            GLES20.glBindTexture(target, 0)
        }

        fun release() = GLES20.glDeleteProgram(id)
    }

    /** A texture of width x height that draws go to (through its framebuffer). */
    class RenderTarget(val width: Int, val height: Int) {
        val texture: Int = newTexture(GLES20.GL_TEXTURE_2D).also {
            // Allocates width x height RGBA storage with no data. Its contents stay undefined
            // until begin clears them.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        /**
         * Attaches the texture as the framebuffer's colour buffer, then binds framebuffer 0 again,
         * so constructing a target leaves the default framebuffer bound.
         */
        val framebuffer: Int = IntArray(1).also { GLES20.glGenFramebuffers(1, it, 0) }[0].also {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, it)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }

        /** Binds the framebuffer and viewport and clears to transparent black. */
        fun begin() {
            // The viewport is set to the target's size, so draws made until end fill the texture.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
            GLES20.glViewport(0, 0, width, height)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }

        fun end() {
            // Submits the queued commands before binding the default framebuffer again.
            GLES20.glFlush()
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }

        fun release() {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
            GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
        }
    }

    /**
     * Sets linear filtering and clamp-to-edge wrapping. The new texture stays bound to target on
     * return, which is why RenderTarget unbinds it after allocating storage.
     */
    fun newTexture(target: Int): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(target, ids[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return ids[0]
    }

    /**
     * Compiles both shaders, attaches them and links the program, then returns the program id.
     */
    private fun link(vertex: String, fragment: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertex))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(program)
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }
}
