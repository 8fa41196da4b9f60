/*
 * Modes 0 and 1 both store the received ProjectInfo through the owner's property reference. Any
 * other mode treats owner as MasterActivity and starts a renderer transition to the action's
 * target source, with SystemClock.uptimeMillis as its start time.
 */
package app.screen.master

import android.os.SystemClock
import androidx.lifecycle.Observer
import domain.model.ProjectInfo
import kotlin.reflect.KMutableProperty0

class ProjectObserver(private val owner: Any, private val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                (owner as KMutableProperty0<ProjectInfo>).set(value as ProjectInfo)
            }

            1 -> {
                (owner as KMutableProperty0<ProjectInfo>).set(value as ProjectInfo)
            }

            else -> {
                owner as MasterActivity
                val action = value as MasterViewModel.SourceSwitchAction
                owner.renderer.startTransition(
                    action.toSource,
                    action.transition,
                    SystemClock.uptimeMillis()
                )
            }
        }
    }
}
