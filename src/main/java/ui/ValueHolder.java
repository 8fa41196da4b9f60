/*
 * Visible control that also holds a mutable value of T.
 */
package ui;

import app.reactive.MutableValue;

public interface ValueHolder<T> extends VisibleControl, MutableValue<T> {}
