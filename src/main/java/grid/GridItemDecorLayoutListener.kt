package grid

import android.view.ViewTreeObserver

/**
 * Refits the grid on every global layout, then runs the optional follow-up.
 */
class GridItemDecorLayoutListener(
    private val helper: GridItemDecorHelper,
    private val onLayout: (() -> Unit)?
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Refits first, so the follow-up sees the new span count.
        helper.update()
        onLayout?.invoke()
    }
}
