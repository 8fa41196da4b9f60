/*
 * Copies the slider's position, as an integer, into the adapter's currentValue when the user
 * finishes a drag.
 */
package framework.viewmodel.adapter.control

import com.google.android.material.slider.Slider

class DiscreteSliderTouchListener(private val owner: DiscreteSliderAdapter) : Slider.OnSliderTouchListener {
    override fun onStartTrackingTouch(slider: Slider) {}

    override fun onStopTrackingTouch(slider: Slider) {
        owner.currentValue = slider.value.toInt()
    }
}
