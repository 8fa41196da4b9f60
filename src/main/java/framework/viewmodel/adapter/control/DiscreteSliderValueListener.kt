/*
 * Sends user-made changes to the adapter's observers as integers, and moves the thumb view on
 * every change, whether from the user or from code.
 */
package framework.viewmodel.adapter.control

import com.google.android.material.slider.Slider

class DiscreteSliderValueListener(private val owner: DiscreteSliderAdapter) : Slider.OnChangeListener {
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        if (fromUser) owner.observers.forEach { it.invoke(value.toInt()) }
        owner.updateThumbPosition(value.toInt())
    }
}
