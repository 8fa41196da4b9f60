package utils

import rendering.Renderer

/** A host (the studio activity) whose renderer draws the previews of the screens it holds. */
interface RendererHost {
    /**
     * Java callers read this through getRenderer().
     */
    val renderer: Renderer
}
