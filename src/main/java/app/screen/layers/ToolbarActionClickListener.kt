/*
 * Handles toolbar clicks on an untyped target, chosen by kind. 0 hides a visibility adapter, 1
 * closes an audio mix fragment, and 2 opens the drawer at the end edge. Any other kind does
 * nothing.
 */
package app.screen.layers

import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import app.components.system.BaseActivity
import app.screen.master.audiomix.AudioMixFragment
import app.screen.projects.toolbar.ProjectsToolbarFragment

import com.recngo.release.R

import framework.viewmodel.adapter.view.ViewVisibilityAdapter

class ToolbarActionClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> (target as ViewVisibilityAdapter).setVisible(false)
            1 -> {
                target as AudioMixFragment
                (target.activity as? BaseActivity)?.closeFragment(target)
            }
            2 -> {
                target as ProjectsToolbarFragment
                // requireActivity throws if the fragment is detached. A missing drawer view is
                // skipped.
                target.requireActivity().findViewById<DrawerLayout?>(R.id.drawer)?.openDrawer(GravityCompat.END)
            }
        }
    }
}
