/*
 * Exposes a compound button's checked state as a Boolean value control, caching it in checked and
 * reporting user changes to observers through a CompoundButtonCheckListener installed at
 * construction.
 */
package framework.viewmodel.adapter.selector

import callbacks.ActionSource
import callbacks.Callback1
import android.widget.CompoundButton
import framework.viewmodel.adapter.view.ActiveViewAdapter
import ui.ValueControl

/** ValueControl for CheckBox / RadioButton / Switch (checked state). */
class CompoundButtonAdapter(
    val button: CompoundButton
) : ActiveViewAdapter(button), ValueControl<Boolean> {

    val listeners = mutableListOf<Callback1<Boolean, Unit>>()

    var checked: Boolean = button.isChecked
    var notifiedChecked: Boolean = checked

    override fun getValue(): Boolean
        = checked

    init {
        button.setOnCheckedChangeListener(CompoundButtonCheckListener(this))
    }

    override fun observe(update: Callback1<Boolean, Unit>): ActionSource<Unit> {
        listeners.add(update)
        return { listeners.remove(update) }
    }

    override fun setValue(o: Boolean) {
        if (o != checked) {
            checked = o
            // Updating notifiedChecked before the button means the check-change callback fired by
            // that assignment finds no difference and skips observers.
            notifiedChecked = checked
            button.isChecked = checked
        }
    }
}
