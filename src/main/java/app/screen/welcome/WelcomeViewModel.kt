/*
 * Turns a tutorial click on the Welcome dialog into a navigation event to the main screen for the
 * quickstart demo project. The project is created first if it is not stored yet, and clicks from
 * other kinds are ignored. The lookup and creation run in viewModelScope, so they stop if the view
 * model is cleared.
 */
package app.screen.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.screen.InfoDialogFragment
import app.screen.NavigationTarget
import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import kotlinx.coroutines.launch
import tracking.AnalyticsTracker
import utils.EventLiveData

class WelcomeViewModel(
    private val projectDataSource: ProjectDataSource,
    private val demoProjectsUseCase: GenerateDemoProjectsUseCaseImpl,
    val analytics: AnalyticsTracker
) : ViewModel() {
    
    val navigation = EventLiveData<NavigationTarget>()

    fun onTutorialClicked(kind: InfoDialogFragment.Kind) {
        when (kind) {
            InfoDialogFragment.Kind.Welcome -> {
                analytics.trackTutorialClicked()

                viewModelScope.launch {
                    val demo = getOrCreateDemo()
                    navigation.send(NavigationTarget.Master.Main(demo.orientation, demo.id))
                }
            }
            else -> {}
        }
    }
    
    /**
     * Reads "project-quickstart" and returns it if present. Otherwise it creates a demo project,
     * tracking it when the use case returns non-null, and reads the id again. It throws if nothing
     * is then stored under that id.
     */
    private suspend fun getOrCreateDemo(): ProjectInfo {
        projectDataSource.getProject("project-quickstart")?.let { return it }
        demoProjectsUseCase.createNewDemoProject()?.let { analytics.trackDemoProjectCreated(it) }
        return projectDataSource.getProject("project-quickstart")!!
    }
    
}
