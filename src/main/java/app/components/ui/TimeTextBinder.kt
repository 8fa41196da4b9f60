/*
 * Shows a millisecond count as hh:mm:ss in a TextView, updating the text only when the value
 * changes; null clears it.
 */
package app.components.ui

import android.view.View
import android.widget.TextView
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import ui.ValueHolder

class TimeTextBinder(view: View, private val textView: TextView) : ViewVisibilityAdapter(view, View.INVISIBLE), ValueHolder<Int?> {
    private var lastValue: Int? = null
    override fun getValue(): Int? {
        return lastValue
    }

    override fun setValue(value: Int?) {
        val valueInt = value as Int?
        if (valueInt != lastValue) {
            lastValue = valueInt
            textView.text = if (valueInt == null) {
                null
            } else {
                // 3,723,000 ms gives 3723 s, 62 min and 1 h, shown as 01:02:03; from 100 hours on
                // the text is capped at 99:99:99.
                val seconds = valueInt / 1000
                val minutes = seconds / 60
                val hours = minutes / 60
                val secondsRest = seconds % 60
                val minutesRest = minutes % 60
                if (hours < 100) "%02d:%02d:%02d".format(hours, minutesRest, secondsRest) else "99:99:99"
            }
        }
    }
}
