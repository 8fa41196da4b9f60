package app.reactive;

import functions.ActionSource;
import functions.Callback1;

import kotlin.Unit;

public interface EnablementTarget<T> {
    /**
     * Registers a callback for values of type T and returns the resulting ActionSource.
     */
    ActionSource<Unit> observe(Callback1<? super T, Unit> callback1);
}
