/*
 * Callback object that takes no arguments and does nothing, private to this file.
 */
package app.screen

private object NavDrawerEmptyAction1: () -> Unit {
	override fun invoke() { }
}
