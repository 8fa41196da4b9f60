package app.screen.projects.projects.manager

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import domain.model.ProjectInfo
import framework.context.list.adapter.source.AbstractSource

/**
 * Puts the observed projects into the list, newest aired first; when the list grew (a project was
 * added), it scrolls back to the top, where the new one is sorted.
 */
class ProjectListObserver(
    private val source: AbstractSource<String, ProjectInfo>,
    private val recyclerView: RecyclerView
) : Observer<List<ProjectInfo>> {
    override fun onChanged(value: List<ProjectInfo>) {
        if (value.size > source.items.size)
            recyclerView.layoutManager?.scrollToPosition(0)
        source.updateContent(value.sortedWith(ProjectInfoComparator<ProjectInfo>()))
    }
}
