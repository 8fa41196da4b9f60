/*
 * Forwards the semantics receiver and the captured Measurer to t.a; the constraint-layout content
 * builds this with its cached measurer.
 */
package app.screen.master.layers

import androidx.compose.ui.semantics.q_2
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.t

// Semantics block of an inlined ConstraintLayout.
internal class AddLayerLambdaInlinedConstraintLayout1(val measurer: Measurer) : (q_2) -> Unit {
    override fun invoke(p1: q_2) {
        t.a(p1, measurer)
    }
}
