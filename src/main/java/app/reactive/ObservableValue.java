/*
 * Combines observing and reading a value with setValue, so it is writable.
 */
package app.reactive;

public interface ObservableValue<T> extends Observable<T>, MutableValue<T> {
}
