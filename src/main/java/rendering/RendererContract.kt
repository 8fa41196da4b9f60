package rendering

import android.view.Surface
import android.view.TextureView
import domain.model.Transition
import domain.source.AudioSource
import domain.source.Source
import layers.Layer

/**
 * The studio's compositor: it draws the current source (with a transition from the previous one)
 * and the layers over it, to a preview and to an output surface (the encoder's input). The
 * default members are the other names callers use for the same operations.
 */
interface RendererContract {
    /** Renders [source] into [target] (a source preview) and starts rendering. */
    fun attachSource(target: TextureView, source: Source)

    fun updateSource(target: TextureView, source: Source?)

    /** Renders [layer] into [texture] (a layer preview) and starts rendering. */
    fun attachLayer(texture: TextureView, layer: Layer)

    fun bindLayer(target: TextureView, layer: Layer?)

    /** Stops drawing [layer] into [texture]. */
    fun detach(texture: TextureView, layer: Layer)

    fun setOutputSize(width: Int, height: Int)

    fun setOutputSurface(surface: Surface?)

    /** Switches to [source]; with a transition the switch starts at [elapsedMs] (uptime clock). */
    fun setSourceWithTransition(source: Source?, transitionEnter: Transition.Enter?, elapsedMs: Long)

    fun stop()

    fun onFinished()

    /**
     * setSurface and setSize only forward here. Overriding setOutputSurface and setOutputSize
     * covers both names.
     */
    fun setSurface(surface: Surface?) = setOutputSurface(surface)

    fun setSize(width: Int, height: Int) = setOutputSize(width, height)

    /**
     * render and attach are other names for attachLayer.
     */
    fun render(texture: TextureView, layer: Layer) = attachLayer(texture, layer)

    fun attach(texture: TextureView, layer: Layer) = attachLayer(texture, layer)

    /**
     * Forwards the time unchanged as the transition start. start below passes no transition and
     * ignores audioSource.
     */
    fun startTransition(source: Source?, transition: Transition.Enter?, nowMs: Long) =
        setSourceWithTransition(source, transition, nowMs)

    /** Shows [source] from [nowMs] on, without a transition; its audio is handled by the caller. */
    fun start(source: Source?, audioSource: AudioSource?, nowMs: Long) =
        setSourceWithTransition(source, null, nowMs)
}

/** The renderer as screens hold it. */
typealias Renderer = RendererContract
