/*
 * Runs as a view setup step: it empties the root frame, sets the frame's width, and puts
 * parentView inside it.
 */
package app.screen.master.layers

import android.view.View
import android.widget.FrameLayout
import com.recngo.release.R

class SetComposableLayout(
    private val width: Int,
    private val parentView: FrameLayout
) : (View) -> Unit {
    override fun invoke(view: View) {
        val frame = view.findViewById<FrameLayout>(R.id.root)
        frame.removeAllViews()
        val params = frame.layoutParams
        params.width =width
        // parentView must not already have a parent, or addView throws.
        frame.addView(parentView)
    }
}
