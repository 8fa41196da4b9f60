/*
 * Callback object that takes no arguments and does nothing, private to this file.
 */
package app.screen

private object NavDrawerEmptyAction2: () -> Unit {
	override fun invoke() { }
}
