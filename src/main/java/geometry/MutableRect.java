/*
 * Mutable rectangle whose four float edges all start at 0. intersect clips it in place, and
 * isEmpty tests it for emptiness.
 */
package geometry;

import util.FloatFormatter;

public final class MutableRect {
    public float bottom = 0.0f;
    public float left = 0.0f;
    public float right = 0.0f;
    public float top = 0.0f;

    /**
     * Arguments are left, top, right, bottom, and edges only move inward: (0,0,10,10) intersected
     * with (5,-5,20,8) becomes (5,0,10,8).
     */
    public final void intersect(float f, float f2, float f3, float f4) {
        this.left = Math.max(f, this.left);
        this.top = Math.max(f2, this.top);
        this.right = Math.min(f3, this.right);
        this.bottom = Math.min(f4, this.bottom);
    }

    public final boolean isEmpty() {
        // Zero width or height counts as empty, so a new rect with all edges at 0 is empty, as is
        // one where an intersection pushed left past right.
        return this.left >= this.right || this.top >= this.bottom;
    }

    public String toString() {
        return "MutableRect(" + FloatFormatter.format(this.left) + ", " + FloatFormatter.format(this.top) + ", " + FloatFormatter.format(this.right) + ", " + FloatFormatter.format(this.bottom) + ')';
    }
}
