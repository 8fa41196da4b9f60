/*
 * Shows a battery level as one of five icons in an ImageView, whose visibility is handled by the
 * adapter base class. It redraws only when the level actually changes.
 */
package battery

import android.view.View
import android.widget.ImageView
import com.recngo.release.R
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import ui.ValueHolder

class BatteryIconBinding(val imageView:ImageView):
    ViewVisibilityAdapter(imageView, View.GONE), ValueHolder<Float?>
{
    var lastLevel:Float? = null
    override fun getValue():Float? = lastLevel

    override fun setValue(value:Float?){
        val newLevel = value as Float?
        if(lastLevel != newLevel){
            lastLevel = newLevel
            // A null level, or any level of 0.8 and above, keeps the full icon. Each band below
            // picks a lower icon; for example, 0.45 is under 0.6 but not under 0.4, so it picks
            // the 50 icon.
            var id = R.drawable.battery_icon_100
            newLevel?.let {
                if(it < 0.2f)
                    id = R.drawable.battery_icon_0
                else if(it < 0.4f) {
                    id = R.drawable.battery_icon_25
                }else if(it < 0.6f){
                    id = R.drawable.battery_icon_50
                }
                else if(it < 0.8f){
                    id = R.drawable.battery_icon_75
                }
            }
            imageView.setImageResource(id)
        }
    }
}
