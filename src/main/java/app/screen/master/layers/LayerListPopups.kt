package app.screen.master.layers

import android.view.View
import app.components.ui.PopupMenu

/** Shows the popup below [anchor]; a popup already showing stays as it is. */
fun PopupMenu.show(anchor: View) {
    // Checking isShowing keeps a second tap from showing the balloon again.
    if (!balloon.isShowing) balloon.showAsDropDown(anchor)
}
