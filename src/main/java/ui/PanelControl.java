/*
 * Combines EnabledControl with ButtonHost and adds no members of its own.
 */
package ui;

import app.reactive.ButtonHost;

public interface PanelControl extends EnabledControl, ButtonHost {}
