/*
 * Labelled control that accepts a Boolean listener; setToggleListener simply forwards to request.
 */
package ui;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public interface LabelledControl {
  void request(Function1<? super Boolean, Unit> listener);

  default void setToggleListener(Function1<? super Boolean, Unit> listener) {
    request(listener);
  }
  String getLabel();
}
