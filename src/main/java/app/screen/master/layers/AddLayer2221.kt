/*
 * Uses the same calls as a four-field constraint block, but the targets are fields of the given
 * image rather than of p1.c: e and g pair with image.c and image.e, d and f with image.b and
 * image.d, and Dimension.a() goes to p1.a and p1.b.
 */
package app.screen.master.layers

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.b_2
import androidx.constraintlayout.compose.p
import androidx.constraintlayout.compose.u_2

// Links all four sides to the image reference.
internal class AddLayer2221(
    val image: b_2,
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p.a_2.a(p1.e, image.c, 0f, 0f, 6, null)
        p.a_2.a(p1.g, image.e, 0f, 0f, 6, null)
        u_2.a_2.a(p1.d, image.b, 0f, 0f, 6, null)
        u_2.a_2.a(p1.f, image.d, 0f, 0f, 6, null)
        p1.a(Dimension.a())
        p1.b(Dimension.a())
    }
}
