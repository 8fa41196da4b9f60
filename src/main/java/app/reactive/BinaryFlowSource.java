package app.reactive;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public interface BinaryFlowSource<T1, T2> {
    /**
     * Registers an action taking two values and returns the action that removes it.
     */
    Function0<Unit> observe(Function2<? super T1, ? super T2, Unit> binaryAction);
}
