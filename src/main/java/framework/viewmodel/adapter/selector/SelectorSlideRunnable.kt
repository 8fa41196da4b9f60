/*
 * Moves a slider's indicator to the centre of a chosen option and sets dimmed-view alpha, either
 * animated or at once. It is posted to the indicator, so it runs later on the view's thread.
 */
package framework.viewmodel.adapter.selector

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator

class SelectorSlideRunnable(
    val slider: HorizontalSelectorSlider<*>,
    val index: Int,
    val animate: Boolean
) : Runnable {
    override fun run() {
        val indicator = slider.indicator
        indicator.visibility = View.VISIBLE
        // Centres the indicator on the option: an option spanning 100..300 with a 40-pixel-wide
        // indicator gives x = 200 - 20 = 180.
        val x = (slider.optionViews[index].left + slider.optionViews[index].right) / 2 -
                indicator.width / 2
        if (animate) {
            val animator = ObjectAnimator.ofFloat(indicator, "x", x.toFloat())
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.duration = slider.animDuration
            animator.start()
            // Inside the lambda index is the dimmed view's position and this.index the selected
            // option, so views at selected and selected-1 fade to 0.
            slider.dimmedViews?.forEachIndexed { index, view ->
                val alphaAnimator = ObjectAnimator.ofFloat(
                    view,
                    "alpha",
                    if (index == this.index - 1 || index == this.index) 0f else 1f
                )
                alphaAnimator.interpolator = LinearInterpolator()
                alphaAnimator.duration = slider.animDuration
                alphaAnimator.start()
            }
        } else {
            indicator.x = x.toFloat()
            slider.dimmedViews?.forEachIndexed { index, view ->
                view.alpha = if (index == this.index - 1 || index == this.index) 0f else 1f
            }
        }
    }
}
