/*
 * Gives the project manager screen the stored projects as LiveData. Delete, save and demo-creation
 * requests are sent on to the data layer as coroutines in the view model's scope.
 */
package app.screen.projects.projects.manager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

import tracking.AnalyticsTracker

class ProjectManagerViewModel(
    private val projectDataSource: ProjectDataSource,
    private val demoProjectGenerator: GenerateDemoProjectsUseCaseImpl,
    private val analytics: AnalyticsTracker
) : ViewModel() {

    /**
     * Runs inside viewModelScope's context, so observing the source stops once the view model is
     * cleared.
     */
    val projects =
        projectDataSource.observeAll()
            .asLiveData(viewModelScope.coroutineContext)

    /**
     * This is the same LiveData instance as projects, with no filtering applied.
     */
    val visibleProjects = projects

    fun delete(project: ProjectInfo) {
        // The analytics event is recorded right away, before the asynchronous database delete
        // runs.
        analytics.trackProjectDeleted()
        viewModelScope.launch {
            // Only the project's id is used to pick the row to delete.
            projectDataSource.dao.deleteById(project.id)
        }
    }

    fun update(project: ProjectInfo) {
        // The editor closes right after saving and clears its scope: the save is not cancelled with it.
        viewModelScope.launch(NonCancellable) {
            projectDataSource.saveProject(project)
        }
    }

    /**
     * Just delegates to update, so it has the same non-cancellable save.
     */
    fun updateProject(project: ProjectInfo) = update(project)


    fun onDemoProjectCreateRequested() {
        viewModelScope.launch {
            demoProjectGenerator.createNewDemoProject()
        }
    }

}
