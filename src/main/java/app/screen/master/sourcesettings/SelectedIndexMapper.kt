package app.screen.master.sourcesettings

/**
 * The current selection is ignored; the clicked position is returned unchanged.
 */
private val selectedIndexMapper = { position: Int, selection: Int ->
    position
}

/** The camera selector's popup offset, under the name the settings observer uses. */
val CameraSelectorLambda5 = selectedIndexMapper
