/*
 * Composes frames from sources and layers on a dedicated render thread. One primary EGL context is
 * shared with every draw context and with the preview and output surfaces. Most public methods
 * post their work to the render handler, so the draw-context maps and pipelines are changed on
 * that thread. startRendering schedules renderFrame, which reposts itself at about 30 frames per
 * second. Each frame updates the draw contexts, draws the current source (or a transition blend
 * with the previous source) into the primary AlphaBlendFilter, passes the result through the
 * layers, and draws that texture to the preview and the output surface.
 */
package domain.streaming.render

import android.content.Context
import android.opengl.EGLContext
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.render.gl.AlphaBlendFilter
import app.render.gl.EglContextWrapper
import app.render.gl.EglWindowSurface
import app.render.gl.SurfaceDrawer
import domain.model.Transition
import domain.source.Source
import rendering.RendererContract
import rendering.SourceDrawContext
import layers.Layer
import transition.TransitionCalculator

class DefaultRenderer(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : RendererContract, DefaultLifecycleObserver {

    private var renderThread: HandlerThread? = null
    private var renderHandler: Handler? = null

    /**
     * Null until initPrimaryContext succeeds, and null again after stop; draw contexts and window
     * surfaces are created against it.
     */
    private var sharedEglContext: EGLContext? = null

    /**
     * The root context wrapper, plus the filter that each frame's source is drawn into; the filter
     * is rebuilt when the output size changes.
     */
    private var primaryPipeline: Pair<EglContextWrapper, AlphaBlendFilter>? = null
    private var previewTexture: TextureView? = null
    private var previewPipeline: Pair<EglWindowSurface, SurfaceDrawer>? = null

    private var outputSurface: Surface? = null
    private var outputPipeline: Pair<EglWindowSurface, SurfaceDrawer>? = null
    /**
     * The surface the output pipeline was built for, compared by identity so drawOutput can tell
     * when the output surface has been replaced.
     */
    private var outputPipelineSurface: Surface? = null

    /**
     * Output size for the primary and output filters; it is written on the calling thread and read
     * on the render thread.
     */
    private var width: Int = 0
    private var height: Int = 0

    private var currentSource: Source? = null
    private var previousSource: Source? = null
    private var transitionEnter: Transition.Enter? = null
    /**
     * Only setSourceWithTransition assigns this value; the frame loop does not advance it.
     */
    private var transitionElapsedMs: Long = 0

    private var layers: List<Layer> = emptyList()
    /**
     * Set when a source or layer is attached; the next renderFrame refreshes every draw context
     * once and clears it.
     */
    private var layersChanged = false

    private val frameRate = 30
    /**
     * startTimeMs and frameCount define the frame schedule, and startRendering resets both.
     */
    private var startTimeMs: Long = 0
    private var frameCount: Long = 0
    private var running = false

    /**
     * Both maps are keyed by the source or layer id and are touched only on the render thread.
     */
    private val sourceDrawContexts = HashMap<String, SourceDrawContext>()
    private val layerDrawContexts = HashMap<String, SourceDrawContext>()

    /**
     * The thread and handler exist from construction, so work can be queued before rendering
     * starts.
     */
    init {
        renderThread = HandlerThread("renderer")
        renderThread!!.start()
        renderHandler = Handler(renderThread!!.looper)
        lifecycleOwner.lifecycle.addObserver(this)
    }

    companion object {
        private const val NO_TEXTURE = -1
    }

    override fun onFinished() {
    }

    override fun attachSource(target: TextureView, source: Source) {
        renderHandler?.post {
            // This startRendering call runs on the render thread. Any initialisation it posts runs
            // later and finds the context already created by the next line.
            startRendering() // Ensure we start rendering internally
            if (sharedEglContext == null) initPrimaryContext(this@DefaultRenderer)
            // This runs on the render thread, so the primary context is created here before the
            // draw context. sharedEglContext can still be null if that initialisation failed.
            source.createDrawContext(target, sharedEglContext)?.let { sourceDrawContexts[source.id] = it }
            layersChanged = true
        }
    }

    /**
     * Reattaches an existing source draw context to a new view; a source without a draw context is
     * ignored.
     */
    override fun updateSource(target: TextureView, source: Source?) {
        renderHandler?.post {
            source?.let {
                sourceDrawContexts[it.id]?.attach(target, sharedEglContext)
            }
        }
    }

    override fun attachLayer(texture: TextureView, layer: Layer) {
        renderHandler?.post {
            startRendering() // Ensure we start rendering internally
            // The layer's draw context is stored in sourceDrawContexts under the layer id, next to
            // the source contexts.
            sourceDrawContexts[layer.id] = layer.createDrawContext(texture, sharedEglContext)
            layersChanged = true
        }
    }

    override fun detach(texture: TextureView, layer: Layer) {
        renderHandler?.post {
            // Removes the entry for the layer id from sourceDrawContexts and releases it.
            sourceDrawContexts.remove(layer.id)?.release()
        }
    }

    /**
     * The studio's preview view; setting another view (or null) drops the old preview surface on
     * the render thread.
     */
    var preview: TextureView?
        get() = previewTexture
        set(value) {
            previewTexture = value
            renderHandler?.post {
                // The filter is released only if its window surface can be made current, because
                // the filter's GL objects belong to that context; the window surface is released
                // either way.
                previewPipeline?.let { (wnd, filter) ->
                    if (wnd.makeCurrent()) filter.release()
                    wnd.release()
                }
                previewPipeline = null
            }
        }

    /** While false, frames are still composed for the output but not drawn to the preview. */
    @Volatile
    var drawingEnabled: Boolean = true

    /**
     * Unlike updateSource, this looks the id up in layerDrawContexts, which drawLayers fills.
     */
    override fun bindLayer(target: TextureView, layer: Layer?) {
        renderHandler?.post {
            layer?.let {
                layerDrawContexts[it.id]?.attach(target, sharedEglContext)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {

    }

    /**
     * quitSafely still runs messages that are already due, including the release block that stop
     * posts, before the looper exits.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (running) {
            stop()
        }
        renderThread?.quitSafely()
    }

    override fun onPause(owner: LifecycleOwner) {

    }

    override fun onResume(owner: LifecycleOwner) {

    }

    override fun onStart(owner: LifecycleOwner) {

    }

    override fun setOutputSize(width: Int, height: Int) {
        this.width = width
        this.height = height

        // Posted so the GL work runs on the render thread, after width and height are already
        // updated.
        renderHandler?.post {
            if (sharedEglContext == null) {
                initPrimaryContext(this@DefaultRenderer)
            } else {
                // The filter is replaced at the new size but the context wrapper is kept, so draw
                // contexts created against the shared context stay usable. If makeCurrent fails,
                // the old filter stays.
                primaryPipeline?.apply {
                    if (first.makeCurrent()) {
                        second.release()
                        primaryPipeline = Pair(first, AlphaBlendFilter(context, width, height))
                    }
                }
            }
        }
    }

    override fun setOutputSurface(surface: Surface?) {
        // Only stores the surface; drawOutput applies the change on the next frame.
        outputSurface = surface
    }

    override fun setSourceWithTransition(
        source: Source?,
        transitionEnter: Transition.Enter?,
        elapsedMs: Long
    ) {
        // A transition is kept only when there is an outgoing source to blend from; otherwise the
        // switch happens at once with no previous source.
        if (this.currentSource != null && transitionEnter != null) {
            this.previousSource = this.currentSource
            this.currentSource = source
            this.transitionEnter = transitionEnter
            this.transitionElapsedMs = elapsedMs
        } else {
            this.previousSource = null
            this.currentSource = source
            this.transitionEnter = null
            this.transitionElapsedMs = 0
        }
    }

    private fun drawPreview(textureId: Int) {
        if (!drawingEnabled) return
        // Built once the view's SurfaceTexture is available. If makeCurrent fails, no pipeline is
        // stored, and the build is tried again on the next frame.
        if (previewPipeline == null && previewTexture != null && previewTexture!!.isAvailable) {
            val preview = previewTexture!!
            val wnd = EglWindowSurface(
                Surface(preview.surfaceTexture),
                sharedEglContext,
                false
            )
            if (wnd.makeCurrent()) {
                val filter = SurfaceDrawer(context, preview.width, preview.height)

                // Clearing previewTexture keeps later frames from building a second pipeline for
                // the same view.
                previewTexture = null
                previewPipeline = Pair(wnd, filter)
            }
        }

        // NO_TEXTURE (-1) means nothing was composed this frame, so nothing is drawn or swapped.
        if (textureId > NO_TEXTURE) {
            previewPipeline?.let { p ->
                val wnd = p.first
                val filter = p.second
                if (wnd.makeCurrent()) {
                    filter.drawToSurface(textureId)
                    wnd.swapBuffers()
                }
            }
        }
    }

    private fun drawOutput(textureId: Int) {
        // A new output Surface creates its pipeline. Setting the surface to null or to another
        // surface tears the pipeline down on the next frame.
        if (outputPipeline == null && outputSurface != null) {
            val wnd = EglWindowSurface(outputSurface!!, sharedEglContext, true)
            if (wnd.makeCurrent()) {
                val filter = SurfaceDrawer(context, width, height)
                outputPipeline = Pair(wnd, filter)
                outputPipelineSurface = outputSurface
            }
        } else if (outputPipeline != null && outputSurface !== outputPipelineSurface) {
            val p = outputPipeline!!
            val wnd = p.first
            val filter = p.second
            if (wnd.makeCurrent()) {
                filter.release()
            }
            wnd.release()
            outputPipeline = null
            outputPipelineSurface = null
        }

        if (textureId > NO_TEXTURE) {
            outputPipeline?.let { p ->
                val wnd = p.first
                val filter = p.second
                if (wnd.makeCurrent()) {
                    filter.drawToSurface(textureId)
                    wnd.swapBuffers()
                }
            }
        }
    }

    /**
     * Creates each layer's draw context once the shared context exists, then updates every layer's
     * frame each time it is called.
     */
    private fun drawLayers() {
        for (layer in layers) {
            if (layerDrawContexts[layer.id] == null && sharedEglContext != null) {
                if (sourceDrawContexts.isEmpty() && layerDrawContexts.isEmpty()) {
                    startRendering() // Ensure we start rendering internally
                }

                layerDrawContexts[layer.id]?.release()
                layerDrawContexts[layer.id] = layer.createDrawContext(sharedEglContext!!)
            }
            layerDrawContexts[layer.id]?.updateFrame()
        }
    }

    private fun renderFrame(renderer: DefaultRenderer) {
        if (renderer.running) {
            // Exceptions while drawing are printed, and the schedule below still runs, so a
            // failing frame does not end the loop.
            try {
                // Update all source frames
                for (sourceDrawContext in renderer.sourceDrawContexts.values) {
                    sourceDrawContext.updateFrame()
                }

                // Initialize all layer draw contexts
                renderer.drawLayers()
                if (renderer.layersChanged) {
                    // Layers have changed so refresh their draw contexts
                    for (sourceDrawContext in renderer.sourceDrawContexts.values) {
                        sourceDrawContext.refresh()
                    }
                    for (layer in renderer.layers) {
                        renderer.layerDrawContexts[layer.id]?.refresh()
                    }
                    renderer.layersChanged = false
                }

                if (renderer.currentSource != null) {
                    // Setup initial texture for pipeline
                    var textureId = renderer.renderSourceFrame()

                    // Apply all layer draw contexts and render
                    if (textureId != NO_TEXTURE) {
                        // Layers run from last to first. Each one takes the previous texture and
                        // returns the texture to pass on; a layer with no draw context is skipped.
                        for (layer in renderer.layers.reversed()) {
                            renderer.layerDrawContexts[layer.id]?.let {
                                textureId = it.applyLayer(textureId)
                            }
                        }
                    }

                    // Apply primary pipeline and render
                    renderer.drawPreview(textureId)
                    renderer.drawOutput(textureId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Checked again so that a frame which finds running already cleared by stop does not
            // schedule another frame.
            if (renderer.running) {
                renderer.frameCount++
                val targetTimeMs: Long =
                    renderer.startTimeMs + (1000 * renderer.frameCount / renderer.frameRate)
                var delayMs = targetTimeMs - SystemClock.uptimeMillis()

                if (delayMs < 0) {
                    delayMs = 0
                }
                renderer.renderHandler?.postDelayed(
                    { renderer.renderFrame(renderer) },
                    delayMs
                )
            }
        }
    }

    /**
     * The wrapper is created with a null share context, so it becomes the root context.
     * sharedEglContext and primaryPipeline are set only if it can be made current, so a failure
     * leaves both null and a later call tries again.
     */
    private fun initPrimaryContext(renderer: DefaultRenderer) {
        renderer.apply {
            val wnd = EglContextWrapper(null)
            if (wnd.makeCurrent()) {
                val filter = AlphaBlendFilter(context, width, height)

                sharedEglContext = wnd.eglContext!!
                primaryPipeline = Pair(wnd, filter)
            }
        }
    }

    /**
     * Returns the primary filter's output texture, or NO_TEXTURE when there is no source, no
     * primary pipeline, no source texture, or makeCurrent fails.
     */
    private fun renderSourceFrame(): Int {
        // Render just main source in initial pipeline
        if (currentSource != null && primaryPipeline != null) {
            val current = currentSource
            val previous = previousSource
            val transitionEnter = transitionEnter
            val p = primaryPipeline!!
            // The blend is used only while TransitionCalculator reports the transition incomplete;
            // after that, the current source is drawn alone below.
            if (previous != null && transitionEnter != null &&
                !TransitionCalculator.isComplete(transitionEnter, transitionElapsedMs)
            ) {
                val wnd = p.first
                val filter = p.second
                if (wnd.makeCurrent()) {
                    val transformation = TransitionCalculator.calculateFrame(
                        transitionEnter,
                        transitionElapsedMs,
                        startX = 0.0f,
                        targetX = 0.0f,
                        startY = 1.0f,
                        targetY = 1.0f
                    )
                    // Converts fractions to pixels: for example, x = 0.5 at a width of 1280 gives
                    // 640.
                    val x = (transformation.x * width).toInt()
                    val y = (transformation.y * height).toInt()
                    val alpha = transformation.alpha

                    val textureA = previous.drawContext?.textureId()
                    val textureB = current?.drawContext?.textureId()

                    // A missing incoming texture gives NO_TEXTURE for this frame; a missing
                    // outgoing texture draws the incoming source alone.
                    if (textureB != null) {
                        if (textureA != null) {
                            filter.drawTexture(
                                textureA = textureA,
                                textureB = textureB,
                                alpha = alpha,
                                x = x,
                                y = y
                            )
                        } else {
                            filter.drawTexture(textureB)
                        }

                        wnd.swapBuffers()
                        return filter.textureId
                    }
                }
                return NO_TEXTURE
            }
            currentSource?.let {
                val wnd = p.first
                val filter = p.second
                val textureId = it.drawContext?.textureId()
                if (textureId != null) {
                    if (wnd.makeCurrent()) {
                        filter.drawTexture(textureId)
                        wnd.swapBuffers()
                        return filter.textureId
                    }
                }
            }
        }
        return NO_TEXTURE
    }

    override fun stop() {
        // Pending frames are removed before the release block is queued, so no queued frame runs
        // after the contexts are released. running is cleared on the calling thread right away,
        // before the release block runs.
        renderHandler?.removeCallbacksAndMessages(null)

        renderHandler?.post {
            sourceDrawContexts.values.forEach {
                it.release()
            }
            sourceDrawContexts.clear()

            layerDrawContexts.values.forEach {
                it.release()
            }
            layerDrawContexts.clear()

            // Clearing sharedEglContext makes the next startRendering build a new primary context.
            if (sharedEglContext != null) {
                primaryPipeline?.apply {
                    first.release()
                    second.release()
                }
                primaryPipeline = null
                sharedEglContext = null
            }
        }

        running = false
    }

    private fun startRendering() {
        // Does nothing when already running. The render thread runs posted work in order, so the
        // context initialisation runs before the first frame.
        if (!running) {
            running = true

            if (sharedEglContext == null) {
                renderHandler?.post {
                    if (sharedEglContext == null) initPrimaryContext(this@DefaultRenderer)
                }
            }

            startTimeMs = SystemClock.uptimeMillis()
            frameCount = 0

            renderHandler?.post { renderFrame(this@DefaultRenderer) }
        }
    }

    /**
     * Replaces the list from the calling thread. A non-empty list starts rendering; an empty list
     * does not stop it.
     */
    fun setLayers(layers: List<Layer>) {
        this.layers = layers

        if (layers.size > 0 && !running) {
            // Ensure we start rendering internally if we have layers
            startRendering()
        }
    }

}
