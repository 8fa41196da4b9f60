package app.reactive;

import functions.ActionSource;

import kotlin.Unit;

public interface ButtonHost {
    /**
     * Returns an ActionSource built around the given callback.
     */
    ActionSource<Unit> wrapCallback(ActionSource<Unit> actionSource);
}
