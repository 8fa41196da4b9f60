/*
 * Binds a Material slider whose track runs over the fraction 0..1 to a float value, and keeps a
 * separate thumb view lined up with the track. When quadratic is set, setValue stores the square
 * root of the value's fraction and fractionToValue squares it back, which gives the low end more
 * track length. The value and touch listeners report only user changes to observers, and they
 * store position when a drag ends.
 */
package framework.viewmodel.adapter.control

import android.view.View
import com.google.android.material.slider.Slider
import framework.viewmodel.adapter.view.ActiveViewAdapter
import kotlin.math.sqrt
import ui.ValueControl

class SliderAdapter(
    slider: Slider,
    label: (Float) -> String,
    thumbView: View,
    private val quadratic: Boolean,
) :
    ActiveViewAdapter(slider, View.GONE),
    ValueControl<Float>
{
    private val slider = slider
    private val labelFormatter = label
    private val thumbView = thumbView
    private val min = 0f
    private val max = 1f
    internal val observers = mutableListOf<(Float) -> Unit>()
    internal var position = 0f

    init {
        slider.setPadding(0,0,0,0)
        slider.valueFrom = min
        slider.valueTo = max
        slider.setLabelFormatter { labelFormatter(fractionToValue(it)) }
        slider.addOnSliderTouchListener(SliderTouchListener(this))
        slider.addOnChangeListener(SliderValueListener(this))
    }

    override fun observe(update: (Float) -> Unit): () -> Unit {
        observers.add(update)
        return { observers.remove(update) }
    }

    override fun getValue(): Float = fractionToValue(position)
    override fun setValue(value: Float) {
            // With min 0 and max 1, setValue(0.25) on a quadratic slider stores the fraction 0.5,
            // and fractionToValue(0.5) returns 0.25.
            var fraction = (value - min) / (max - min)
            if (quadratic) fraction = sqrt(fraction)
            position = fraction
            slider.value = fraction
            updateThumbPosition(fraction)
        }

    // The slider track holds a fraction; quadratic sliders square it to get the value.
    internal fun fractionToValue(fraction: Float): Float {
        val quadraticFraction = if (quadratic) fraction * fraction else fraction
        return (max - min) * quadraticFraction + min
    }

    internal fun updateThumbPosition(fraction: Float) {
        // The thumb's x is slider.left plus the fraction of the width, less half the thumb's
        // width. Before layout the width is 0, so the update is posted to run later.
        if (slider.width != 0) thumbView.x = slider.left - thumbView.width / 2f + slider.width * fraction
        else slider.post(SliderPositionRunnable(this, fraction))
    }
}
