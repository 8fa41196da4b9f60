package app.screen.master.layers

import tracking.AnalyticsTracker

// The layer list's names for the tracker's layer events.

fun AnalyticsTracker.layerMoved() = trackLayerMove()

fun AnalyticsTracker.layerCopied() = trackLayerCopy()

fun AnalyticsTracker.layerPasted() = trackLayerPaste()

fun AnalyticsTracker.layerDeleted() = trackLayerDelete()

/** [wasEnabled]: the layer's state before the tap, so an enabled layer reports a disable. */
fun AnalyticsTracker.layerToggled(wasEnabled: Boolean) =
    if (wasEnabled) trackLayerDisable() else trackLayerEnable()

/** The quick text editor counts as a screen of its own; a save is a layer text edit. */
fun AnalyticsTracker.quickEditTextOpened() = trackScreenView(QUICK_TEXT_EDIT_SCREEN)

fun AnalyticsTracker.quickEditClosed() = trackScreenClose(QUICK_TEXT_EDIT_SCREEN)

fun AnalyticsTracker.quickEditSaved() = trackLayerTextEdit()

/**
 * One name for both open and close, so the tracker can pair them.
 */
private const val QUICK_TEXT_EDIT_SCREEN = "layer_quick_text_edit"
