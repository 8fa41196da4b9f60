package ui;

/**
 * Marker interface that adds no members to VisibleControl.
 */
public interface VisibilityControl extends VisibleControl {}
