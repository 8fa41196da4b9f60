/*
 * Pairs p1.e, p1.g and p1.d with p1.c.c, p1.c.e and p1.c.b; p1.f gets no call and no Dimension is
 * set.
 */
package app.screen.master.layers

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.p
import androidx.constraintlayout.compose.u_2

internal class AddLayer223 : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p.a_2.a(p1.e, p1.c.c, 0f, 0f, 6, null)
        p.a_2.a(p1.g, p1.c.e, 0f, 0f, 6, null)
        u_2.a_2.a(p1.d, p1.c.b, 0f, 0f, 6, null)
    }
}
