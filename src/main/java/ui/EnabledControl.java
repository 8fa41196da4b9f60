package ui;

import ab.a_2;

import kotlin.Unit;

/**
 * Adds enable state and an enabled event to visibility.
 */
public interface EnabledControl extends VisibleControl {
  void setEnabled(boolean enabled);
  a_2<Unit> getEnabledEvent();
}
