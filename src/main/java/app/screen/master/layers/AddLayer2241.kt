/*
 * Pairs p1.d with image.d through u_2.a_2, then pairs p1.e and p1.g with image.c and image.e
 * through p.a_2; p1.f and the Dimension calls are not used.
 */
package app.screen.master.layers

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.b_2
import androidx.constraintlayout.compose.p
import androidx.constraintlayout.compose.u_2

internal class AddLayer2241(
    val image: b_2,
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        u_2.a_2.a(p1.d, image.d, 0f, 0f, 6, null)
        p.a_2.a(p1.e, image.c, 0f, 0f, 6, null)
        p.a_2.a(p1.g, image.e, 0f, 0f, 6, null)
    }
}
