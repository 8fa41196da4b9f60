/*
 * Routes clicks by kind: 0 toggles a ViewSwapToggleAdapter target; any other kind hands the target
 * to TextActionAdapter.handleClick.
 */
package framework.viewmodel.adapter.selector

import android.view.View
import framework.viewmodel.adapter.text.TextActionAdapter

class SwitchClickListener(
    val target: Any,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> (target as ViewSwapToggleAdapter).toggle()
            else -> TextActionAdapter.handleClick(target as TextActionAdapter)
        }
    }
}
