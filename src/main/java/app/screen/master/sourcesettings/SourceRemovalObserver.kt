/*
 * Saves the observed project without the entry whose id is sourceId and sets lastOpened to the
 * current time. A null project throws at the !!.
 */
package app.screen.master.sourcesettings

import androidx.lifecycle.Observer
import domain.model.ProjectInfo

class SourceRemovalObserver(private val fragment: SourceSettingsFragment<*>, private val sourceId: String) : Observer<ProjectInfo?> {
    override fun onChanged(project: ProjectInfo?) {
        fragment.viewModel
                .updateProject(
                        project!!.copy(
                                lastOpened = System.currentTimeMillis(),
                                sources = project.sources.filter { it.id != sourceId }))
    }
}
