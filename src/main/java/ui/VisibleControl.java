package ui;

/**
 * Base capability shared by the ui controls.
 */
public interface VisibleControl {
  void setVisible(boolean visible);
}
