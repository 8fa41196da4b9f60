/*
 * Maps a click to one action on an untyped target, chosen by kind. 0 shows a visibility adapter, 1
 * fires an event, 2 selects portrait orientation, and any other value toggles a view swap.
 */
package app.screen.layers

import android.view.View

import app.screen.projects.projects.EditProjectFragment

import domain.model.ProjectInfo

import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.selector.ViewSwapToggleAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter

class MultiActionClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                (target as ViewVisibilityAdapter).setVisible(true)
            }
            // Observers are called from a toList snapshot, so an observer that adds or removes
            // observers while being called does not disturb this loop.
            1 -> {
                (target as DataModels.Event).observers.toList().forEach { o -> o() }
            }
            2 -> {
                (target as EditProjectFragment.OrientationSelector).setValue(ProjectInfo.Orientation.Portrait)
            }
            else -> {
                (target as ViewSwapToggleAdapter).toggle()
            }
        }
    }
}
