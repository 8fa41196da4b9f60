package utils;

import rendering.RendererContract;

/**
 * A screen that owns the studio renderer, which its fragments draw their previews through.
 */
public interface RendererHost {
    /**
     * Kotlin callers read this as the renderer property.
     */
    RendererContract getRenderer();
}
