/*
 * Visible control that can be enabled; disable() returns a Function0 result.
 */
package ui;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public interface EnabledControl extends VisibleControl {
  void setEnabled(boolean enabled);
  Function0<Unit> disable();
}
