/*
 * A no-argument action that does nothing; the one shared object serves as a placeholder.
 */
package app.screen.master.layers

object QuickTextEditorMenuConfirmAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
