/*
 * Forwards each semantics receiver it is invoked with, together with the Measurer captured at
 * construction, to t.a.
 */
package app.screen.master.layers

import androidx.compose.ui.semantics.q_2
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.t

// Semantics block of an inlined ConstraintLayout.
internal class AddLayerInlinedConstraintLayout1(val measurer: Measurer) : (q_2) -> Unit {
    override fun invoke(p1: q_2) {
        t.a(p1, measurer)
    }
}
