/*
 * A click listener whose action is chosen by type. Type 0 opens the MasterActivity drawer from the
 * start edge, type 1 toggles a checkbox adapter, and any other value dismisses a
 * PinDialogFragment.
 */
package app.screen.master

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import app.screen.projects.login.CreateAccountFragment
import app.screen.projects.projects.manager.PinDialogFragment
import com.recngo.release.R

class ViewClickHandler(private val owner: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                (owner as MasterActivity).findViewById<DrawerLayout>(R.id.drawer)?.openDrawer(
                    Gravity.START
                )
            }

            1 -> {
                owner as CreateAccountFragment.CheckBoxAdapter
                // After each toggle the view's activated state is set to match checked, so what
                // the user sees follows the flag.
                owner.checked = !owner.checked
                owner.view.isActivated = owner.checked
            }

            else -> {
                (owner as PinDialogFragment).dismiss()
            }
        }
    }
}
