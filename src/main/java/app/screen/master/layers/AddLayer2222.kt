/*
 * Returns the captured view for any context and never reads that context.
 */
package app.screen.master.layers

import android.content.Context
import android.view.View

internal class AddLayer2222(val thisApply: View) : (Context) -> View {
    override fun invoke(p1: Context): View {
        return thisApply
    }
}
