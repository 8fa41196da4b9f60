package grid

import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Fits a grid list to its width: as many columns as items of at least the minimum width fit (each
 * at most the maximum width), with the given spacing around the items.
 */
class GridItemDecorHelper(
    private val recyclerView: RecyclerView,
    @DimenRes minWidthRes: Int,
    @DimenRes maxWidthRes: Int,
    @DimenRes spacingRes: Int
) {
    private val minWidth = recyclerView.resources.getDimensionPixelSize(minWidthRes)
    private val maxWidth = recyclerView.resources.getDimensionPixelSize(maxWidthRes)
    private val spacing = recyclerView.resources.getDimensionPixelSize(spacingRes)
    private var decoration: RecyclerView.ItemDecoration? = null
    private var lastWidth = -1

    /** Recomputes the column count when the list's width changed. */
    fun update() {
        val width = recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
        // Skips zero width before the first layout and an unchanged width, so repeated global
        // layouts do no work.
        if (width <= 0 || width == lastWidth) return
        lastWidth = width
        val columns = columnCount(width)
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = columns
        // The old decoration is removed first, otherwise offsets would add up on every width
        // change.
        decoration?.let { recyclerView.removeItemDecoration(it) }
        val half = spacing / 2
        decoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Half the spacing on each side makes a full spacing between neighbours.
                outRect.set(half, half, half, half)
            }
        }.also { recyclerView.addItemDecoration(it) }
    }

    /** Columns of at least minWidth; more columns when items would be wider than maxWidth. */
    fun columnCount(width: Int): Int {
        // Example: width 1000, spacing 20, min 200, max 300: byMin = 1020/220 = 4, byMax =
        // ceil(1020/320) = 4.
        val byMin = maxOf(1, (width + spacing) / (minWidth + spacing))
        val byMax = maxOf(1, (width + spacing + maxWidth + spacing - 1) / (maxWidth + spacing))
        // When byMax exceeds byMin, byMin wins, so items never drop below minWidth.
        return minOf(byMin, maxOf(byMax, 1))
    }
}
