/*
 * Converts user-made fraction changes into values for observers, and moves the thumb on every
 * change.
 */
package framework.viewmodel.adapter.control

import com.google.android.material.slider.Slider

class SliderValueListener(private val owner: SliderAdapter) : Slider.OnChangeListener {
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) owner.observers.forEach { it.invoke(owner.fractionToValue(value)) }
        owner.updateThumbPosition(value)
    }
}
