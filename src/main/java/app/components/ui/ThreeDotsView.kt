/*
 * Loading indicator of three dots that play the same animation one after another. Setting animate
 * to true schedules a round: after 50 ms the first dot starts, the second 150 ms later, the third
 * at 300 ms, and at 900 ms the round marks itself inactive and schedules the next one. A round is
 * scheduled only while animate is on, the view is VISIBLE and its window has focus, and visibility
 * and focus changes re-check this.
 */
package app.components.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.recngo.release.R
import app.reactive.ObservableValue
import framework.datamodel.event.DataModels
import ui.AnimatedControl

class ThreeDotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    AnimatedControl{
    companion object{
        const val INITIAL_STATE = 0b000
    }
    private val dot1: View
    private val dot2: View
    private val dot3: View
    /**
     * Each dot has its own Animation instance so the three can run at staggered times.
     */
    private val dotAnimation1 = AnimationUtils.loadAnimation(context, R.anim.loading_dot)
    private val dotAnimation2 = AnimationUtils.loadAnimation(context, R.anim.loading_dot)
    private val dotAnimation3 = AnimationUtils.loadAnimation(context, R.anim.loading_dot)
    private val handler = Handler(Looper.getMainLooper())

    init {
        View.inflate(context, R.layout.loading_three_dots, this)
        // Dots start INVISIBLE, and the !! requires loading_three_dots to define all three ids.
        dot1 = hideDot(R.id.dot1)
        dot2 = hideDot(R.id.dot2)
        dot3 = hideDot(R.id.dot3)
    }

    private fun hideDot(id: Int): View {
        return findViewById<View>(id)!!.also {
            it.visibility = INVISIBLE
        }
    }

    private fun startLoop() {
        // animationActive is the observable animationState; it stays true for the 900 ms of a
        // round, which keeps scheduleAnimation from starting another.
        animationActive.value = true
        dot1.startAnimation(dotAnimation1)
        handler.postDelayed({
            dot2.startAnimation(dotAnimation2)
        }, 150)
        handler.postDelayed({
            dot3.startAnimation(dotAnimation3)
        }, 300)
        handler.postDelayed(
            {
                animationActive.value = false
                scheduleAnimation()
            }, 3 * 300
        )
    }

    private var animating = false
    override fun getAnimate(): Boolean = animating
    /**
     * Turning it off does not cancel a running round; the check in scheduleAnimation just stops
     * the next one.
     */
    override fun setAnimate(value: Boolean) {
            animating = value
            if (value) {
                scheduleAnimation()
            }
        }
    private val animationState = DataModels.Value<Boolean>(false)
    override fun getAnimationActive(): ObservableValue<Boolean> = animationState

    private fun canAnimateDots(): Boolean = animate && getVisible() && hasWindowFocus()

    private fun scheduleAnimation() {
        if (canAnimateDots()) {
            if (!animationActive.value) {
                //Start scheduling
                handler.postDelayed({
                    startLoop()
                }, 50)
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        scheduleAnimation()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        scheduleAnimation()
    }
    fun getVisible(): Boolean {
        return visibility == VISIBLE
    }

    override fun setVisible(visible: Boolean) {
        this.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }

    }
}
