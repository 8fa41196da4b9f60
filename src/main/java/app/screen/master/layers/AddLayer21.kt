/*
 * Pairs p1.e and p1.g with p1.c.c and p1.c.e via p.a_2, then p1.d and p1.f with p1.c.b and p1.c.d
 * via u_2.a_2, then passes Dimension.a() to p1.a and p1.b.
 */
package app.screen.master.layers

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.p
import androidx.constraintlayout.compose.u_2

internal class AddLayer21 : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p.a_2.a(p1.e, p1.c.c, 0f, 0f, 6, null)
        p.a_2.a(p1.g, p1.c.e, 0f, 0f, 6, null)
        u_2.a_2.a(p1.d, p1.c.b, 0f, 0f, 6, null)
        u_2.a_2.a(p1.f, p1.c.d, 0f, 0f, 6, null)
        p1.a(Dimension.a())
        p1.b(Dimension.a())
    }
}
