/*
 * Pushes each project update to one of two targets chosen by kind. Kind 0 sets a fragment's
 * loading flag when any source is a local camera; any other kind gives a list one (project,
 * source) pair per source.
 */
package app.screen.master.sources

import androidx.lifecycle.Observer
import domain.model.ProjectInfo
import domain.model.SourceInfo
import kotlin.Pair

class SourceListObserver(
    private val target: Any,
    private val kind: Int
) : Observer<ProjectInfo> {
    override fun onChanged(project: ProjectInfo) {
        // The casts below throw if target does not match kind.
        when (kind) {
            0 -> { // AddSourceFragment
                val fragment = target as AddSourceFragment
                fragment.loading.setValue(
                    project.sources.any { it is SourceInfo.LocalCamera }
                )
            }
            else -> { // SourceManagerFragment
                val adapter = target as SourceListDataSource
                adapter.setItems(
                    project.sources.map { Pair(project, it) }
                )
            }
        }
    }
}
