package app.reactive;

import functions.ActionSource;
import functions.BinaryAction;

import kotlin.Unit;

public interface BinaryFlowSource<T1, T2> {
    /**
     * Registers an action taking two values and returns the resulting ActionSource.
     */
    ActionSource<Unit> collectPairs(BinaryAction<? super T1, ? super T2, Unit> binaryAction);
}
