/*
 * Fans enable, disable and visibility calls out to a list of controls. The secondary constructor
 * wraps each view in an ActiveViewAdapter and makes it visible and enabled at once. disable
 * collects one enabler per control and returns a single function that runs them all; with an empty
 * list it does nothing.
 */
package framework.viewmodel.adapter.view

import android.view.View
import ui.EnabledControl

open class ActiveViewListAdapter(val adapters: List<EnabledControl>) : EnabledControl {
    constructor(views: List<View>, hiddenVisibility: Int) : this(
            views.map { view ->
                ActiveViewAdapter(view, hiddenVisibility).apply {
                    setVisible(true)
                    setEnabled(true)
                }
            }
    )

    final override fun disable(): () -> Unit {
        // Every control is disabled now, in list order, and the returned function releases them in
        // the same order.
        val enablers = adapters.map { it.disable() }
        return {
            enablers.forEach { it() }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        adapters.forEach { adapter ->
            adapter.setEnabled(enabled)
        }
    }

    final override fun setVisible(visible: Boolean) {

        adapters.forEach { adapter ->
            adapter.setVisible(visible)
        }
    }
}
