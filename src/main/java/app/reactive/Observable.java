/*
 * An observable source that also exposes its current T value.
 */
package app.reactive;

public interface Observable<T> extends EnablementTarget<T> {
    T getValue();
}
