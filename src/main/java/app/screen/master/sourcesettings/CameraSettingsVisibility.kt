package app.screen.master.sourcesettings

import android.view.View
import androidx.core.view.isVisible
import com.recngo.release.R
import kotlin.jvm.internal.Ref

/**
 * The camera settings' free-space update (the presenter's onNotRemote). Keeps the remembered flag
 * and the view in step, so a later controls update can restore free space only when it was meant
 * to show.
 */
class ViewCreatedLambda2(private val isFreeSpaceVisible: Ref.BooleanRef, private val view: View) : (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        // The flag is set before the view so that a later ViewCreatedLambda4 call sees this
        // status.
        isFreeSpaceVisible.element = status
        // Throws NullPointerException if the layout has no R.id.space.
        view.findViewById<View>(R.id.space)!!.isVisible = status
    }
}

/**
 * The camera settings' controls update (the presenter's onSetupResult). Shows the camera controls
 * when the status is true and the reconnecting notice otherwise. Free space stays hidden while it
 * is not meant to be visible.
 */
class ViewCreatedLambda4(private val view: View, private val isFreeSpaceVisible: Ref.BooleanRef) : (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        view.findViewById<View>(R.id.audio)!!.isVisible = status
        view.findViewById<View>(R.id.camera)!!.isVisible = status
        view.findViewById<View>(R.id.flashlight)!!.isVisible = status
        view.findViewById<View>(R.id.autofocus)!!.isVisible = status
        view.findViewById<View>(R.id.white_balance)!!.isVisible = status
        view.findViewById<View>(R.id.zoom)!!.isVisible = status
        // Free space needs both the remembered flag and the status. For example, with the flag
        // true and the status false it is hidden, and it shows again on the next true status.
        view.findViewById<View>(R.id.space)!!.isVisible = isFreeSpaceVisible.element && status
        // The inverse of the controls, so either the controls or the reconnecting notice is
        // visible, never both.
        view.findViewById<View>(R.id.reconnecting)!!.isVisible = !status
    }
}
