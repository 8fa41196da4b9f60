/*
 * Applies activity-level UI changes keyed by type. Mode 0 ignores the value and starts a pulse on
 * the record_start view; other modes pass a width and height pair to the renderer.
 */
package app.screen.master

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.lifecycle.Observer
import com.recngo.release.R

class MasterObserver(private val activity: MasterActivity, private val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                val v: View = activity.findViewById(R.id.record_start)!!
                // The view scales between 100% and 110% around its centre. With 300 ms per pass,
                // infinite repeats and REVERSE mode, one grow-and-shrink cycle takes 600 ms.
                val a: Animation = ScaleAnimation(
                    1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                )

                a.duration = 300
                a.repeatCount = Animation.INFINITE
                a.repeatMode = Animation.REVERSE
                v.startAnimation(a)
            }

            else -> {
                val size = value as Pair<Int, Int>
                activity.renderer.setSize(size.first, size.second)
            }
        }
    }
}
