/*
 * Visible control whose animation flag can be set and read, with observable animation activity.
 */
package ui;

import app.reactive.ObservableValue;

public interface AnimatedControl extends VisibleControl {
  void setAnimate(boolean animate);
  boolean getAnimate();
  ObservableValue<Boolean> getAnimationActive();
}
