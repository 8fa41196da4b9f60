package ui;

import ab.l_2;

import kotlin.Unit;

/**
 * Carries a label and a listener that receives the toggled boolean.
 */
public interface LabelledControl {
  void setToggleListener(l_2<? super Boolean, Unit> listener);
  String getLabel();
}
