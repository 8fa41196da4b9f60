/*
 * On a click, this hands the work to the fragment interactor's executor as an
 * ExternalCameraModeClick that carries the popup menu, the clicked view and the fragment.
 */
package app.screen.projects.projects.manager

import android.view.View

import app.components.ui.PopupMenu

class ExternalCameraClickListener(private val fragment: ProjectManagerFragment, private val popupMenu: PopupMenu) :
    View.OnClickListener {
    override fun onClick(v: View) {
        fragment.interactor().executor.execute(ExternalCameraModeClick(popupMenu, v, fragment))
    }

}
