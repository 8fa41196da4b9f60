/*
 * Dialog click listener with two shared instances, POSITIVE and NEGATIVE, built with 0 and 1.
 * Neither the constructor nor onClick acts on that value.
 */
package app.screen.projects;

import android.content.DialogInterface;

public final class ProjectsDialogClickListener implements DialogInterface.OnClickListener {
    public static final ProjectsDialogClickListener POSITIVE = new ProjectsDialogClickListener(0);
    public static final ProjectsDialogClickListener NEGATIVE = new ProjectsDialogClickListener(1);

    public ProjectsDialogClickListener(int i) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface p0, int p1) {
    }
}
