/*
 * Turns a view into a clickable panel control. Each click on the view passes through a ClickGate
 * built from the debounce flag. When the gate lets a click through, the optional click action runs
 * first, then every registered observer.
 */
package framework.viewmodel.adapter.control

import android.view.View
import framework.viewmodel.adapter.view.ActiveViewAdapter
import ui.PanelControl

class ButtonAdapter(
    view: View,
    visibility: Int = View.GONE,
    debounce: Boolean = true,
    private val clickAction: (() -> Unit)? = null,
) : ActiveViewAdapter(view, visibility), PanelControl {
    private val observers = mutableListOf<() -> Unit>()
    private val debouncer = ClickGate(debounce)

    init {
        view.setOnClickListener { onClick() }
    }

    private fun onClick() {
        debouncer.runIfAllowed {
            clickAction?.invoke()
            // Iterates over a copy, so an observer that unsubscribes during its own callback does
            // not disturb the loop.
            observers.toList().forEach { it.invoke() }
        }
    }

    companion object {
        /** A click on the adapter's view, as its own click listener handles it. */
        fun onViewClicked(adapter: ButtonAdapter) = adapter.onClick()
    }

    override fun observe(update: () -> Unit): () -> Unit {
        observers.add(update)
        return { observers.remove(update) }
    }
}
