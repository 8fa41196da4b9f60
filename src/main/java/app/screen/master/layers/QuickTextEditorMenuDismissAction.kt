/*
 * A no-argument dismiss action that does nothing; it is a single shared object.
 */
package app.screen.master.layers

object QuickTextEditorMenuDismissAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
