/*
 * Binds a TextView as a clickable text display. setValue shows the text, and the visible flag
 * together with the text decides visibility for the view and any child views. Clicks go through a
 * ClickGate to each observer registered through observe.
 */
package framework.viewmodel.adapter.text

import android.view.View
import android.widget.TextView
import app.reactive.TextTarget
import framework.viewmodel.adapter.control.ClickGate
import framework.viewmodel.adapter.view.ActiveViewAdapter

class TextActionAdapter(
    private val textView: TextView
) : ActiveViewAdapter(textView, 8), TextTarget<String> {
    /**
     * Applied whenever the view should not show.
     */
    private val hiddenVisibility: Int = View.GONE
    /**
     * False, so visibility follows only the visible flag; if true, blank text would hide the view
     * too.
     */
    private val requiresText: Boolean = false
    private val formatter: ((String?) -> CharSequence?)? = null
    private var visible: Boolean = textView.visibility == View.VISIBLE
    override fun setVisible(value: Boolean) {
            visible = value
            updateVisibility()
        }
    private var text: String? = textView.text.toString()
    private val clickListeners = mutableListOf<() -> Unit>()
    private val clickDebouncer = ClickGate(true)
    private val clickHandler: (() -> Unit)? = null

    init {
        updateVisibility()
        textView.setOnClickListener {
            // Observers are copied so one may unregister while being called.
            clickDebouncer.run {
                clickHandler?.invoke()
                clickListeners.toList().forEach { it() }
            }
        }
    }

    override fun observe(update: () -> Unit): () -> Unit {
        clickListeners.add(update)
        return { clickListeners.remove(update) }
    }

    private fun updateVisibility() {
        // For example, visible true with text "" gives VISIBLE, and visible false gives GONE.
        val vis = if (visible && (!requiresText || !text.isNullOrBlank())) View.VISIBLE else hiddenVisibility
        textView.visibility = vis
        childViews?.forEach { it.visibility = vis }
    }

    override fun setValue(o: String?) {
        text = o as String?
        textView.text = if (formatter != null) formatter.invoke(text) else text
        updateVisibility()
    }

    override fun getValue(): String? = text
}
