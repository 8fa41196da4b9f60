/*
 * Drives a loading indicator from two sources: callers holding acquire handles, which set its
 * animate flag, and the indicator's own animationActive value, which is observed. refresh combines
 * them into one target state. It shows the indicator only when target is set and this adapter is
 * visible. While target holds it keeps exactly one disable on viewListAdapter, releasing it when
 * target clears.
 */
package framework.viewmodel.adapter.view

import ui.AnimatedControl
import ui.VisibilityControl
import ui.VisibleControl

class LoadingIndicatorAdapter(private val indicator: AnimatedControl) : VisibilityControl {
    val animationActive = indicator.animationActive
    private val hideTargets = emptyList<VisibleControl>()

    private val handles = ArrayList<Any>()
    private var activeEnabler: (() -> Unit)? = null
    private val viewListAdapter = ActiveViewListAdapter(emptyList())
    private var visible = true

    init {
        // External changes to animationActive re-run refresh without any acquire.
        indicator.animationActive.observe { refresh() }
    }

    // The indicator keeps animating while any returned callback has not been invoked yet.
    override fun acquire(): () -> Unit {
        val handle = Any()
        // Only the first handle starts the animation, and only releasing the last one stops it.
        // Each handle is a fresh object, so releasing twice removes nothing more.
        if (handles.isEmpty()) {
            indicator.animate = true
            refresh()
        }
        handles.add(handle)
        return {
            handles.remove(handle)
            if (handles.isEmpty()) {
                indicator.animate = false
                refresh()
            }
        }
    }

    fun refresh() {
        val target = indicator.animate || indicator.animationActive.value
        indicator.setVisible(visible && target)
        hideTargets.forEach { adapter ->
            adapter.setVisible(!target)
        }

        if (target) {
            // The null check keeps a single outstanding disable however often refresh runs while
            // target stays set.
            if (activeEnabler == null) {
                activeEnabler = viewListAdapter.disable()
            }
        } else {
            activeEnabler?.invoke()
            activeEnabler = null
        }
    }

    override fun setVisible(visible: Boolean) {
        // Setting the same value again skips refresh.
        if (visible != this.visible) {
            this.visible = visible
            refresh()
        }
    }
}
