/*
 * Implements one Observer whose onChanged casts first and second according to id. With id 0 it
 * clears the record button's animation on MasterActivity and starts recording through
 * RecordControlPresenter. With id 1 it opens the editor for the project matching the EditProject
 * target. Any other id refreshes a project list adapter.
 */
package app.screen.master

import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.screen.NavigationTarget
import app.screen.master.control.RecordControlPresenter
import app.screen.projects.projects.EditProjectPresenter
import app.screen.projects.projects.manager.ProjectInfoComparator
import com.recngo.release.R
import domain.model.ProjectInfo
import framework.context.list.adapter.source.ListSourceBase

// One observer class serving several screens; [id] selects what is done with the observed value.
class MasterObserver2(
    val first: Any,
    val second: Any,
    val id: Int
): Observer<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(it: Any?) {
        when (id) {
            0 -> {
                (first as MasterActivity).findViewById<View>(R.id.record_start)!!.clearAnimation()
                (second as RecordControlPresenter).doStartRecord()
            }
            1 -> {
                (first as EditProjectPresenter).initEditor((it as List<ProjectInfo>).first {
                    it.id == (second as NavigationTarget.EditProject).projectId
                })
            }
            else -> {
                val list = (it as List<ProjectInfo>)
                val adapter = (first as ListSourceBase<ProjectInfo>)
                val recyclerView = (second as RecyclerView)
                // When the list grows, for example from 4 shown items to 5 emitted ones, it
                // scrolls to the top before the sorted items replace the adapter's.
                if (list.size > adapter.items.size)
                    recyclerView.layoutManager?.scrollToPosition(0)
                adapter.setItems(list.sortedWith(ProjectInfoComparator<ProjectInfo>()) ?: emptyList())
            }
        }
    }
}
