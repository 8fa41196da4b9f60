/*
 * Extends the lifecycle interface s_2 with one method, d, which returns a b_2.
 */
package androidx.savedstate;

import androidx.lifecycle.s_2;

public interface d_2 extends s_2 {
    b_2 d();
}
