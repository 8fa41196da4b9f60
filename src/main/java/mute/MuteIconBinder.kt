package mute

import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.reactive.MutableValue

/**
 * Shows whether a source's sound is on (true) or muted (false) with the on and off icons, and
 * dims the control while muted.
 */
class MuteIconBinder(
    private val container: View,
    private val icon: ImageView,
    @DrawableRes private val onIcon: Int,
    @DrawableRes private val offIcon: Int
) : MutableValue<Boolean> {
    /**
     * Starts with sound on; the icon and selected state are set only on the first setValue.
     */
    private var soundOn = true

    override fun getValue(): Boolean = soundOn

    override fun setValue(value: Boolean) {
        soundOn = value
        icon.setImageResource(if (value) onIcon else offIcon)
        // Selected means muted, so the container's selected state gives the dimmed look.
        container.isSelected = !value
    }
}
