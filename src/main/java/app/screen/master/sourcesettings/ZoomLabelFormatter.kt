package app.screen.master.sourcesettings

/**
 * Fraction to whole percent, truncated: 1.5f gives "150%" and 0.999f gives "99%".
 */
private val zoomLabelFormatter = { value: Float -> "${(value * 100).toInt()}%" }

/** The zoom slider's label, under the name the settings observer uses. */
val ZoomLambda = zoomLabelFormatter
