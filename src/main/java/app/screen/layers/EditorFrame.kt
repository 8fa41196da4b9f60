/*
 * Overlays a movable frame with corner handles on a container to edit the selected layer item's
 * position. Positions live on the item as fractions of the container size and become pixels in
 * enableEditMode. handleTouch drags the frame in pixels, keeps it inside the container and on
 * release passes fractions to onChanged, which writes a new position into selectedItem. A null
 * selection hides the overlay and drops the listener.
 */
package app.screen.layers

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import domain.model.LayerItemInfo
import app.reactive.ObservableValue
import framework.cache.data.MovableCacheList as ItemMap

@SuppressLint("ClickableViewAccessibility")
class EditorFrame(
    val container: FrameLayout,
    val frame: View,
    val startHandle: View,
    val endHandle: View,
    val items: ItemMap<String, LayerItemInfo>,
    val selectedItem: ObservableValue<LayerItemInfo?>,
) {
    /**
     * Each touch listener gets this editor; the selection observer moves the overlay to whichever
     * item is selected.
     */
    init {
        startHandle.setOnTouchListener(EditorFrameTouchListener(this))
        frame.setOnTouchListener(EditorFrameDragListener(this))
        endHandle.setOnTouchListener(LayerResizeTouchListener(this))

        selectedItem.observe {
            if(it != null) enableEditMode(
                left = it.position.left, top = it.position.top, width = it.position.width, height = it.position.height
            ) { left, top, width, height ->
                selectedItem.value = selectedItem.value?.withPosition(LayerItemInfo.Position(left, top, width, height))
            }
            else disableEditMode()
        }
    }
    /**
     * Committed frame top-left and size in container pixels; during a drag x and y keep the start
     * position until ACTION_UP.
     */
    var x = 0f
    var y = 0f
    var width = 0f
    var height = 0f

    /**
     * Moves and ups without a preceding ACTION_DOWN are ignored.
     */
    var dragging = false
    var resized = false
    var touchStartX = 0f
    var touchStartY = 0f

    var onChanged: ((Float, Float, Float, Float) -> Unit)? = null

    fun enableEditMode(
        left: Float, top: Float, width: Float, height: Float, listener: (Float, Float, Float, Float) -> Unit
    ) {
        // Example: a 1000 px wide container with left 0.1 and width 0.3 gives x = 100 and width =
        // 300 px.
        x = left * container.width
        y = top * container.height
        this.width = width * container.width
        this.height = height * container.height

        frame.x = x
        frame.y = y
        // The params are set again so the view applies the new size.
        frame.layoutParams.also {
            it.width = this.width.toInt()
            it.height = this.height.toInt()
        }.run(frame::setLayoutParams)
        frame.visible()

        startHandle.visible()
        // Measured first so its size is known and it can be centered on the frame's top-left
        // corner.
        startHandle.measure(makeUnspecified(), makeUnspecified())
        startHandle.x = x - startHandle.measuredWidth / 2
        startHandle.y = y - startHandle.measuredHeight / 2

        endHandle.visible()
        endHandle.measure(makeUnspecified(), makeUnspecified())
        endHandle.x = x + this.width - endHandle.measuredWidth / 2
        endHandle.y = y + this.height - endHandle.measuredHeight / 2

        dragging = false
        resized = false
        onChanged = listener
    }

    fun disableEditMode() {
        frame.gone()
        startHandle.gone()
        endHandle.gone()

        dragging = false
        resized = false
        onChanged = null
    }

    fun handleTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.rawX
                touchStartY = event.rawY
                dragging = true
            }
            // Only the views move here; each move is measured from the touch-down point.
            MotionEvent.ACTION_MOVE -> {
                if(!dragging) return
                // Clamped so the frame stays inside the container: with x = 100, width = 300 and a
                // 1000 px container the range is -100 to 600, so a raw drag of 700 stops at 600.
                val moveX = clamp(
                    event.rawX - touchStartX,
                    -x,
                    container.width - x - width
                )
                val moveY = clamp(
                    event.rawY - touchStartY,
                    -y,
                    container.height - y - height
                )

                frame.x = x + moveX
                frame.y = y + moveY

                startHandle.x = x + moveX - startHandle.width / 2
                startHandle.y = y + moveY - startHandle.height / 2
                endHandle.x = x + width + moveX - endHandle.width / 2
                endHandle.y = y + height + moveY - endHandle.height / 2
            }
            MotionEvent.ACTION_UP -> {
                if(!dragging) return
                val moveX = clamp(
                    event.rawX - touchStartX,
                    -x,
                    container.width - x - width
                )
                val moveY = clamp(
                    event.rawY - touchStartY,
                    -y,
                    container.height - y - height
                )
                // Commits the offset, so the next drag starts from here.
                x += moveX
                y += moveY
                frame.x = x
                frame.y = y
                startHandle.x = x - startHandle.width / 2
                startHandle.y = y - startHandle.height / 2
                endHandle.x = x + width - endHandle.width / 2
                endHandle.y = y + height - endHandle.height / 2
                dragging = false
                // Continuing the example, x = 700 is reported as a left of 0.7.
                onChanged?.invoke(
                    x / container.width,
                    y / container.height,
                    width / container.width,
                    height / container.height
                )
            }
        }
    }

    fun clamp(v: Float, lower: Float, upper: Float) = when {
        v < lower -> lower
        v > upper -> upper
        else -> v
    }
}
