package transition

import android.os.SystemClock
import domain.model.Transition

/**
 * Where a transition stands at a moment: the transition started at [startMs] (uptime clock) and
 * runs for its duration.
 */
object TransitionCalculator {

    data class Frame(val x: Float, val y: Float, val alpha: Float)

    fun isComplete(transition: Transition.Enter, startMs: Long): Boolean =
        progress(transition, startMs) >= 1f

    /**
     * The incoming picture's place and opacity: x and y move from start to target and alpha from
     * 0 to 1 over the duration.
     */
    fun calculateFrame(
        transition: Transition.Enter,
        startMs: Long,
        startX: Float,
        targetX: Float,
        startY: Float,
        targetY: Float
    ): Frame {
        val p = progress(transition, startMs)
        return Frame(
            x = startX + (targetX - startX) * p,
            y = startY + (targetY - startY) * p,
            alpha = p
        )
    }

    private fun progress(transition: Transition.Enter, startMs: Long): Float {
        // A zero or negative duration counts as finished, which also avoids dividing by zero.
        if (transition.duration <= 0) return 1f
        val elapsed = SystemClock.uptimeMillis() - startMs
        // Linear and clamped. With a duration of 500, 250 ms elapsed gives 0.5, and a start in the
        // future gives 0.
        return (elapsed.toFloat() / transition.duration).coerceIn(0f, 1f)
    }
}
