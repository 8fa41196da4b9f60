/*
 * Observer singleton whose callback ignores the value it receives and only reads
 * MasterActivity.COMPANION.
 */
package app.screen.master;

import androidx.lifecycle.z_2;

public final class ProjectInfoObserver implements z_2 {
    public static final ProjectInfoObserver INSTANCE = new ProjectInfoObserver();

    @Override
    public final void a(Object p0) {
        MasterActivity.Companion companion = MasterActivity.COMPANION;
    }
}
