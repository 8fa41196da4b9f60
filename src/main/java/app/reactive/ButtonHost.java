package app.reactive;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ButtonHost {
    /**
     * Registers the callback and returns the action that removes it.
     */
    Function0<Unit> observe(Function0<Unit> update);

    default Function0<Unit> onClick(Function0<Unit> update) { return observe(update); }

    default Function0<Unit> subscribe(Function0<Unit> update) { return observe(update); }
}
