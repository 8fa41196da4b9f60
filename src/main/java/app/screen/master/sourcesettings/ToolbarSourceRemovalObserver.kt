/*
 * Saves the project through the toolbar fragment's view model without the entry whose id is
 * sourceId, and stamps lastOpened with the current time. A null project throws.
 */
package app.screen.master.sourcesettings

import androidx.lifecycle.Observer
import domain.model.ProjectInfo

class ToolbarSourceRemovalObserver(private val toolbarFragment: SourceSettingsToolbarFragment, private val sourceId: String) : Observer<ProjectInfo?> {
    override fun onChanged(project: ProjectInfo?) {
        toolbarFragment.viewModel.updateProject(
                project!!.copy(
                        lastOpened = System.currentTimeMillis(),
                        sources = project.sources.filter { it.id != sourceId }))
    }
}
