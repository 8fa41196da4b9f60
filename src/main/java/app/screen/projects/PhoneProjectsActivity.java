/*
 * Phone variant of ProjectsActivity whose showProjectPanel override does nothing for any tab.
 */
package app.screen.projects;

import app.screen.NavigationTarget;

public final class PhoneProjectsActivity extends ProjectsActivity {
    @Override // app.screen.projects.ProjectsActivity
    public final void showProjectPanel(NavigationTarget.ProjectInit tab) {
    }
}
