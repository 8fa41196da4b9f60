package ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A visible control that shows activity while acquired.
 */
public interface VisibilityControl extends VisibleControl {
  /**
   * Starts showing activity; it stops once every returned release function has been called.
   */
  Function0<Unit> acquire();
}
