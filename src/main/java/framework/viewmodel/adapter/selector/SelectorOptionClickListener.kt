/*
 * Selects its option index on the slider when clicked, unless slider.enabled is false.
 */
package framework.viewmodel.adapter.selector

import android.view.View

class SelectorOptionClickListener(
    val slider: HorizontalSelectorSlider<*>,
    val index: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (slider.enabled) {
            slider.selectIndex(index)
        }
    }
}
