package ui;

/**
 * Base capability shared by the ui controls.
 */
public interface VisibleControl {
  void setVisible(boolean visible);

  /** Whether the control is shown; controls that know their view report it. */
  default boolean isVisible() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " does not report its visibility");
  }
}
