package utils;

/**
 * The studio activity as its fragments see it: it provides the renderer.
 */
public interface MasterHost extends RendererProvider {
}
