/*
 * Resizes an editor frame by dragging its end handle while the top-left corner stays fixed.
 * ACTION_DOWN records the raw touch start and sets resized. Each ACTION_MOVE previews the new size
 * through the frame's layout params and the handle position, leaving the stored width and height
 * alone. ACTION_UP repeats the same calculation, commits it, clears resized and reports the
 * rectangle as fractions of the container size. All of this state is kept on the shared
 * EditorFrame.
 */
package app.screen.layers

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class LayerResizeTouchListener(
        val frame: EditorFrame
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                frame.touchStartX = event.rawX
                frame.touchStartY = event.rawY
                frame.resized = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (frame.resized) {
                    // dx is limited so the width stays between zero and the container's right
                    // edge. For example, container width 1000, x 200 and width 300 give dx in
                    // [-300, 500].
                    var dx = frame.clamp(event.rawX - frame.touchStartX, -frame.width, frame.container.width - frame.x - frame.width)
                    var dy = frame.clamp(event.rawY - frame.touchStartY, -frame.height, frame.container.height - frame.y - frame.height)
                    // keep the item's aspect ratio when it has one
                    val aspect = frame.selectedItem.value?.aspect?.toFloat()
                    if (aspect != null) {
                        // The larger drag axis leads. With aspect 2 and a drag of (100, 20), dy
                        // becomes 50 after clamping and dx is recomputed from it as 100, so the
                        // clamped axis limits the other.
                        if (abs(dx) > abs(dy)) {
                            dy = frame.clamp(dx / aspect, -frame.height, frame.container.height - frame.y - frame.height)
                            dx = dy * aspect
                        } else {
                            dx = frame.clamp(dy * aspect, -frame.width, frame.container.width - frame.x - frame.width)
                            dy = dx / aspect
                        }
                    }
                    frame.frame.layoutParams = frame.frame.layoutParams.apply {
                        width = (frame.width + dx).toInt()
                        height = (frame.height + dy).toInt()
                    }
                    frame.endHandle.apply {
                        // Subtracting half the handle's size centres the handle on the new
                        // bottom-right corner.
                        x = frame.x + frame.width + dx - width / 2
                        y = frame.y + frame.height + dy - height / 2
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (frame.resized) {
                    var dx = frame.clamp(event.rawX - frame.touchStartX, -frame.width, frame.container.width - frame.x - frame.width)
                    var dy = frame.clamp(event.rawY - frame.touchStartY, -frame.height, frame.container.height - frame.y - frame.height)
                    val aspect = frame.selectedItem.value?.aspect?.toFloat()
                    if (aspect != null) {
                        if (abs(dx) > abs(dy)) {
                            dy = frame.clamp(dx / aspect, -frame.height, frame.container.height - frame.y - frame.height)
                            dx = dy * aspect
                        } else {
                            dx = frame.clamp(dy * aspect, -frame.width, frame.container.width - frame.x - frame.width)
                            dy = dx / aspect
                        }
                    }
                    frame.width += dx
                    frame.height += dy
                    frame.resized = false

                    // report the frame relative to the container size
                    frame.onChanged?.onFrameChanged(
                            frame.x / frame.container.width,
                            frame.y / frame.container.height,
                            frame.width / frame.container.width,
                            frame.height / frame.container.height
                    )
                }
            }
        }
        // Returning true consumes ACTION_DOWN, which Android needs in order to deliver the
        // following move and up events to this listener.
        return true
    }
}
