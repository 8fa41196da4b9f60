/*
 * Keeps a CompoundButtonAdapter's cached state in step with button check changes and notifies its
 * observers.
 */
package framework.viewmodel.adapter.selector

import android.widget.CompoundButton

class CompoundButtonCheckListener(
    val owner: CompoundButtonAdapter
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        owner.checked = isChecked
        if (isChecked != owner.notifiedChecked) {
            owner.notifiedChecked = isChecked
            // Iterates a copy so an observer may remove itself or others during the call.
            for (listener in ArrayList(owner.listeners)) {
                listener(isChecked)
            }
        }
    }
}
