/*
 * Implements a Boolean toggle by showing one of two views and hiding the other with GONE. Clicking
 * either view calls toggle, which does nothing while disabled, whereas setValue always applies.
 * Both paths swap views through selectView and notify observers.
 */
package framework.viewmodel.adapter.selector

import callbacks.ActionSource
import callbacks.Callback1
import android.view.View
import framework.viewmodel.adapter.view.ActiveViewListAdapter
import ui.ValueControl

/**
 * A toggle that shows [onView] while on and [offView] while off.
 */
class ViewSwapToggleAdapter(
    val onView: View,
    val offView: View
) : ActiveViewListAdapter(listOf(onView, offView), View.GONE), ValueControl<Boolean> {

    /** Shown instead of [onView] while the toggle is disabled */
    private val disabledOnView: View? = null

    /** Shown instead of [offView] while the toggle is disabled */
    private val disabledOffView: View? = null

    /** Visibility given to the view that is not shown */
    private val hiddenVisibility = View.GONE

    private val listeners = mutableListOf<Callback1<Boolean, Unit>>()
    private var on: Boolean = false

    init {
        // Requires distinct views; equal ones throw IllegalStateException, since swapping would
        // hide and show the same view.
        check(onView != offView)
        // Starts in the off state, matching on = false.
        onView.visibility = View.GONE
        offView.visibility = View.VISIBLE

        onView.setOnClickListener { toggle() }
        offView.setOnClickListener { toggle() }
    }

    private var enabled = true

    override fun observe(update: Callback1<Boolean, Unit>): ActionSource<Unit> {
        listeners.add(update)
        return { listeners.remove(update) }
    }

    override fun setEnabled(enabled: Boolean) {
        if (enabled != this.enabled) {
            this.enabled = enabled

            // Compares the views chosen under the old and new enabled flag; with both disabled
            // alternates null they are the same view and nothing changes.
            val oldVisibleView = selectView(on, !enabled)
            val newVisibleView = selectView(on, enabled)
            if (oldVisibleView != newVisibleView) {
                oldVisibleView.visibility = hiddenVisibility
                newVisibleView.visibility = View.VISIBLE
            }
        }
    }

    private fun selectView(on: Boolean, enabled: Boolean): View {
        return if (enabled) {
            if (on) onView
            else offView
        } else {
            // Falls back to the normal view when no disabled alternate is set.
            if (on) disabledOnView ?: onView
            else disabledOffView ?: offView
        }
    }

    override fun getValue(): Boolean
        = on

    fun toggle() {
        if (enabled) {
            setOn(on = !on)
        }
    }

    override fun setValue(o: Boolean) {
        setOn(on = o)
    }

    private fun setOn(on: Boolean) {
        if (on != this.on) {
            // The previous view is the one for the opposite state, e.g. turning on while enabled
            // hides offView and shows onView.
            val oldVisibleView = selectView(!on, enabled)
            val newVisibleView = selectView(on, enabled)
            this.on = on
            if (oldVisibleView != newVisibleView) {
                oldVisibleView.visibility = hiddenVisibility
                newVisibleView.visibility = View.VISIBLE
            }

            // Iterates a copy so an observer may unsubscribe while being called.
            for (listener in ArrayList(listeners)) {
                listener(on)
            }
        }
    }
}
