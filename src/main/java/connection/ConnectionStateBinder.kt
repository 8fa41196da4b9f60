package connection

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import ui.ValueHolder

/**
 * Shows the studio server's state as the tint of its icon; the value is the colour resource.
 */
class ConnectionStateBinder(private val icon: ImageView) : ViewVisibilityAdapter(icon), ValueHolder<Int> {
    private var colorRes: Int = 0

    override fun getValue(): Int = colorRes

    override fun setValue(value: Int) {
        colorRes = value
        icon.imageTintList = ColorStateList.valueOf(ResourcesCompat.getColor(icon.resources, value, null))
    }
}
