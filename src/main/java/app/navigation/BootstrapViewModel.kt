/*
 * Chooses the screen shown after launch and publishes it through navigationEvents. On a first
 * start it makes sure the quickstart demo project exists and opens it. Otherwise it reopens the
 * last active project, or falls back to the project list.
 */
package app.navigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.screen.NavigationTarget
import cache.AppCache
import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import kotlinx.coroutines.launch
import utils.UserPreferences

class BootstrapViewModel(
    private val projectDataSource: ProjectDataSource,
    private val generateDemoProjects: GenerateDemoProjectsUseCaseImpl,
    private val cache: AppCache,
    private val settings: UserPreferences
) : ViewModel() {
    val navigationEvents = MutableLiveData<NavigationTarget>()

    fun navigateToFirstScreen() {
        viewModelScope.launch {
            // RecngoApp writes both timestamps with the same value on the launch that sets
            // firstAppStartAt, so they match only on that launch. A first launch at T stores T and
            // T, and a later launch at T2 leaves T and T2.
            val isFirstAppStart = settings.prefs.getLong("firstAppStartAt", 0L) == settings.prefs.getLong("lastAppStartAt", 0L)

            if (isFirstAppStart) {
                // First start
                generateDemoProjects.createNewDemoProject()
                openSimpleDemoProject(projectDataSource.getAllProjects())
            } else {
                val projects = projectDataSource.getAllProjects()
                // A missing stored id, or one that matches no project, leaves lastProject null and
                // routes to the project list.
                val lastProject = settings.prefs.getString("lastActiveProjectId", null)?.let { lastActiveProjectId ->
                    projects.firstOrNull { it.id == lastActiveProjectId }
                }
                lastProject?.also { project ->
                    navigationEvents.postValue(NavigationTarget.Master.Main(project.orientation, project.id))
                } ?: run {
                    navigationEvents.postValue(NavigationTarget.Projects)
                }
            }
        }
    }

    private fun openSimpleDemoProject(currentProjects: List<ProjectInfo>) {
        viewModelScope.launch {
            // The quickstart project is generated only if the given list lacks it, and the list is
            // then reloaded so the lookup below can find it.
            val demoProjects = if (currentProjects.none { it.id == "project-quickstart" }) {
                // Generate demo project!
                generateDemoProjects.createNewDemoProject()
                projectDataSource.getAllProjects()
            } else {
                currentProjects
            }

            //Get the demo project.
            val project = demoProjects.first { it.id == "project-quickstart" }
            navigationEvents.postValue(NavigationTarget.Master.Main(project.orientation, project.id))
        }
    }
}
