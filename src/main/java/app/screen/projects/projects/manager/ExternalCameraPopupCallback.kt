/*
 * Makes a click listener that checks the session login and, when it reports true, shows the
 * external camera popup under the clicked view; otherwise it opens the PIN dialog.
 */
package app.screen.projects.projects.manager

import android.view.View
import app.components.ui.PopupMenu
import app.interactor.session

internal fun external_camera_popup_callback(fragment: ProjectManagerFragment, externalCameraModePopup: PopupMenu) = View.OnClickListener { anchor ->
    fragment.interactor.session.checkLoggedIn { isOwned ->
        if (isOwned) {
            externalCameraModePopup.popup.showAlignBottom(anchor, 0, 0)
        } else PinDialogFragment().show(fragment.parentFragmentManager, PinDialogFragment::class.simpleName)
    }
}
