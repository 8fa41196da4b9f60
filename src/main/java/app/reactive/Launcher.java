/*
 * Starts work from input I, and its O results are observed.
 */
package app.reactive;

public interface Launcher<I, O> extends EnablementTarget<O> {
    void launch(I i);

    default void show(I i) { launch(i); }

    default void invoke(I i) { launch(i); }
}
