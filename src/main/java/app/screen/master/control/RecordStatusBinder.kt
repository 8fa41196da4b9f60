/*
 * Binds a Boolean live flag to a view's background tint and a label's text through the
 * MutableValue interface. Both tints are resolved once, and init then draws the offline state.
 * After that, setValue redraws only when the flag actually changes, so writing the same value
 * again does nothing.
 */
package app.screen.master.control

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.reactive.MutableValue
import com.recngo.release.R

class RecordStatusBinder(private val view: View, private val label: TextView) : MutableValue<Boolean> {
    /**
     * These tints must come before init, because property initialisers and init blocks run in
     * declaration order and applyState reads them.
     */
    private val liveTint = resolveColor(R.color.master_record_red)
    private val offlineTint = resolveColor(R.color.master_record_control_border)
    private var live = false

    init {
        applyState(false)
    }

    private fun resolveColor(colorResId: Int): ColorStateList =
        ColorStateList.valueOf(ResourcesCompat.getColor(view.resources, colorResId, null))

    private fun applyState(isLive: Boolean) {
        view.backgroundTintList = if (isLive) liveTint else offlineTint
        label.setText(if (isLive) R.string.master_live else R.string.master_offline)
    }

    override fun getValue(): Boolean = live

    override fun setValue(newValue: Boolean) {
        val isLive = newValue as Boolean
        if (isLive != live) {
            live = isLive
            applyState(isLive)
        }
    }
}
