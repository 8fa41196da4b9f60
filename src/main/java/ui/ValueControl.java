/*
 * Enabled control that also exposes an observable value of T.
 */
package ui;

import app.reactive.ObservableValue;

public interface ValueControl<T> extends EnabledControl, ObservableValue<T> {}
