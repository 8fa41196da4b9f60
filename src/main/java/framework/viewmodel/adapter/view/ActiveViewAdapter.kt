/*
 * Adds enable control to a view visibility adapter. The view is enabled only when the enabled flag
 * is set and no disable handle is outstanding. Each enabler returned by disable removes its own
 * handle, and the view is updated only when the first handle is added or the last is removed.
 */
package framework.viewmodel.adapter.view

import android.view.View
import ui.EnabledControl

open class ActiveViewAdapter(private val view: View, hiddenVisibility: Int = View.GONE) : ViewVisibilityAdapter(view, hiddenVisibility), EnabledControl {
    private val handles = ArrayList<Any>()
    @JvmField var enabled = view.isEnabled

    // The view stays disabled while any returned enabler has not been invoked yet.
    override fun disable(): () -> Unit {
        val handle = Any()
        // Each handle is a fresh object, so removing it undoes only that caller's disable. Calling
        // an enabler a second time removes nothing.
        handles.add(handle)
        if (handles.size == 1) {
            updateEnabled()
        }
        return {
            handles.remove(handle)
            if (handles.isEmpty()) {
                updateEnabled()
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        updateEnabled()
    }

    open fun isEnabled(): Boolean {
        return enabled
    }

    fun updateEnabled() {
        // Subclasses that override isEnabled add their own condition here.
        view.isEnabled = isEnabled() && handles.isEmpty()
    }
}
