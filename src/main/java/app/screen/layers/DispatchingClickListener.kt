/*
 * Sends a click to one action on an untyped target, chosen by kind. 0 hides a visibility adapter,
 * 1 sets an orientation selector to landscape, and any other value toggles a view swap.
 */
package app.screen.layers

import android.view.View

import app.screen.projects.projects.EditProjectFragment

import domain.model.ProjectInfo

import framework.viewmodel.adapter.selector.ViewSwapToggleAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter

/**
 * If kind and target type do not match, the cast fails only at click time, with a
 * ClassCastException.
 */
class DispatchingClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        this.apply {
            when (kind) {
                0 -> {
                    (target as ViewVisibilityAdapter).setVisible(false)
                }
                1 -> {
                    (target as EditProjectFragment.OrientationSelector).setValue(ProjectInfo.Orientation.Landscape)
                }
                else -> {
                    (target as ViewSwapToggleAdapter).toggle()
                }
            }
        }
    }
}
