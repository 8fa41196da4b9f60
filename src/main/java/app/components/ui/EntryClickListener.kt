/*
 * Click handler for one popup menu entry: it dismisses the menu's balloon first, then runs that
 * entry's callback.
 */
package app.components.ui

import android.view.View

class EntryClickListener(private val popupMenu: PopupMenu, private val entry: PopupMenu.Item) : View.OnClickListener {
    override fun onClick(v: View) {
        popupMenu.balloon.dismiss()
        entry.callback.invoke()
    }

}
