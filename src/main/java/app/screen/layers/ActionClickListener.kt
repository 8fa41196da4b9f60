/*
 * Runs one of several UI actions on an untyped target, chosen by kind. 0 shows a visibility
 * adapter, 1 cancels a dialog, 2 hands the target to ButtonAdapter.onViewClicked, and any other
 * value toggles a view swap.
 */
package app.screen.layers

import android.view.View

import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.selector.ViewSwapToggleAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter

import dialog.CancelableDialog

/**
 * The target must have the type its kind expects, or the cast throws ClassCastException when the
 * view is clicked.
 */
class ActionClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                (target as ViewVisibilityAdapter).setVisible(true)
            }
            1 -> {
                (target as CancelableDialog).cancel()
            }
            2 -> {
                ButtonAdapter.onViewClicked(target as ButtonAdapter)
            }
            else -> {
                (target as ViewSwapToggleAdapter).toggle()
            }
        }
    }
}
