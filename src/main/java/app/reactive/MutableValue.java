/*
 * Gives read and write access to one value of type T.
 */
package app.reactive;

public interface MutableValue<T> {
    T getValue();

    void setValue(T t);
}
