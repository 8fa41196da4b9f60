/*
 * Turns a white balance slider step into its label, e.g. 5 becomes "5".
 */
package app.screen.master.sourcesettings

internal val whiteBalanceLabelFormatter = { value: Int -> "$value" }
