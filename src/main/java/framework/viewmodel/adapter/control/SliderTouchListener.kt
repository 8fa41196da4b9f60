/*
 * Copies the slider's fraction into the adapter's position when a drag ends, so getValue reflects
 * it.
 */
package framework.viewmodel.adapter.control

import com.google.android.material.slider.Slider

class SliderTouchListener(private val owner: SliderAdapter) : Slider.OnSliderTouchListener {
    override fun onStartTrackingTouch(slider: Slider) {}

    override fun onStopTrackingTouch(slider: Slider) {
        owner.position = slider.value
    }
}
