/*
 * Streams the stored project into the view model. Each emission updates activeProject when it has
 * changed and picks a default source if none is chosen yet. While the welcomeShown preference is
 * unset, it also posts a welcome event and navigation once.
 */
package app.screen.master

import app.screen.NavigationTarget
import kotlinx.coroutines.flow.collect

internal suspend fun MasterViewModel.selectProject(pid: String) {
  source.observeProject(pid).collect { project ->
    // ↓ Don't update unless something really changed
    if (activeProject.value != project) activeProject.value = project
    if (sourceSwitchAction.value == null) {
      selectDefaultSource(project)
    }

    if (!settings.prefs.getBoolean("welcomeShown", false)) {
      settings.prefs.edit().putBoolean("welcomeShown", true).apply()

      welcomeShownEvents.postValue(Unit)

      // Only the project with id project-quickstart leads to the quick demo welcome.
      val target = when (project.id) {
        "project-quickstart" -> NavigationTarget.QuickDemoWelcome
        else                 -> NavigationTarget.GeneralWelcome
      }
      navigationEvents.postValue(target)
    }
  }
}
