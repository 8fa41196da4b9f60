package layers

import android.opengl.EGLContext
import android.view.TextureView
import domain.model.LayerInfo
import domain.model.Transition
import rendering.SourceDrawContext

/**
 * A layer of a project as the renderer draws it over the sources.
 */
interface Layer {
    val id: String

    /** A draw context that composes this layer in the renderer's context. */
    fun createDrawContext(eglContext: EGLContext): SourceDrawContext

    /** A draw context that shows this layer on [target]. */
    fun createDrawContext(target: TextureView, eglContext: EGLContext?): SourceDrawContext

    /** Takes a new description of the layer (items, enabled). */
    fun update(info: LayerInfo)

    /** Whether the layer is drawn; layers that track it override this. */
    var visible: Boolean
        get() = true
        set(value) {}

    /** The transitions played when the layer is shown and hidden. */
    val enterTransition: Transition.Enter? get() = null
    /**
     * Both default to null, and the default visible setter ignores its value, so a layer that
     * overrides neither always reports itself visible.
     */
    val exitTransition: Transition.Exit? get() = null

    /** The draw context that animates the layer's transitions, if the layer has one. */
    val glRenderer: LayerTransitionTarget? get() = null
}

/** Plays a layer's enter or exit transition from a start time (uptime clock). */
interface LayerTransitionTarget {
    /**
     * startMs is on the uptime clock, so it is compared with uptime values, not wall-clock time.
     */
    fun setTransition(transition: Transition?, startMs: Long)

    var transitionActive: Boolean
}
