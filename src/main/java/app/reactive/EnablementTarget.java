package app.reactive;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface EnablementTarget<T> {
    /**
     * Registers a callback for values of type T and returns the action that removes it.
     */
    Function0<Unit> observe(Function1<? super T, Unit> callback1);

    default Function0<Unit> subscribe(Function1<? super T, Unit> callback1) { return observe(callback1); }

    default Function0<Unit> onChange(Function1<? super T, Unit> callback1) { return observe(callback1); }

    default Function0<Unit> onResult(Function1<? super T, Unit> callback1) { return observe(callback1); }
}
