package dynamite;

import android.database.Cursor;

/**
 * Holds a cursor in a public mutable field, so a callee can hand back the cursor it opened; the
 * field stays null until set.
 */
public final class CursorHolder {
    public Cursor cursor;

    // Synthetic access constructor; the argument is not used.
    public CursorHolder(k3.e unused) {}

    public CursorHolder() {}
}
