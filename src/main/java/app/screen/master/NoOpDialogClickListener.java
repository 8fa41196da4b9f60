/*
 * Dialog click listener whose onClick does nothing; the shared INSTANCE serves any button that
 * needs a listener but no action.
 */
package app.screen.master;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface p0, int p1) {
    }
}
