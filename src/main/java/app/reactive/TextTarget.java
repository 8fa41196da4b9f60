/*
 * A writable value that also takes click callbacks through ButtonHost.
 */
package app.reactive;

public interface TextTarget<T> extends MutableValue<T>, ButtonHost {

}
