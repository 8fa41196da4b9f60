/*
 * Binds a Material slider to an integer from 0 to steps − 1 and keeps a separate thumb view lined
 * up with it. The value and touch listeners report only user changes to observers, and they store
 * currentValue when a drag ends.
 */
package framework.viewmodel.adapter.control

import android.view.View
import com.google.android.material.slider.Slider
import framework.viewmodel.adapter.view.ActiveViewAdapter
import ui.ValueControl

class DiscreteSliderAdapter(
    slider: Slider,
    label: (Int) -> String,
    thumbView: View,
    steps: Int,
) :
    ActiveViewAdapter(slider, View.GONE),
    ValueControl<Int>
{
    private val slider = slider
    private val labelFormatter = label
    private val thumbView = thumbView
    private val steps = steps
    internal val observers = mutableListOf<(Int) -> Unit>()
    internal var currentValue = 0

    init {
        // steps counts slider positions, so two is the minimum for a nonzero range; for example,
        // steps = 5 allows the values 0 to 4.
        if (steps < 2) throw IllegalArgumentException("Slider must have at least one step.")
        slider.setPadding(0,0,0,0)
        slider.valueFrom = 0f
        slider.valueTo = (steps - 1).toFloat()
        slider.stepSize = 1f
        slider.setLabelFormatter { labelFormatter(it.toInt()) }
        slider.addOnSliderTouchListener(DiscreteSliderTouchListener(this))
        slider.addOnChangeListener(DiscreteSliderValueListener(this))
    }

    override fun observe(update: (Int) -> Unit): () -> Unit {
        observers.add(update)
        return { observers.remove(update) }
    }

    override fun getValue(): Int = currentValue
    override fun setValue(value: Int) {
                currentValue = value
                slider.value = value.toFloat()
                updateThumbPosition(value)
            }

    /**
     * The offset uses integer division. With a width of 400, steps of 5 and a position of 2, it is
     * 400·2/4 = 200, added to slider.left minus half the thumb width.
     */
    internal fun updateThumbPosition(position: Int) {
        // Before layout the slider has no width yet, so retry once it has been measured.
        if (slider.width != 0) thumbView.x = slider.left - thumbView.width / 2f + slider.width * position / (steps - 1)
        else slider.post { updateThumbPosition(position) }
    }
}
