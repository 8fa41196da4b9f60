package utils;

/**
 * The host activity the source list asks for the renderer its previews draw through.
 */
public interface RendererProvider extends RendererHost {
}
