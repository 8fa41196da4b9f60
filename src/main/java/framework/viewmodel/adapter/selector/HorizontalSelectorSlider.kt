package framework.viewmodel.adapter.selector

import callbacks.ActionSource
import callbacks.Callback1
import android.view.View
import framework.viewmodel.adapter.view.ActiveViewAdapter
import ui.ValueControl

/**
 * A horizontal selector where tapping one of [options] slides an [indicator] view to it.
 * Observers receive either the option value or null when the slider is cleared.
 */
class HorizontalSelectorSlider<T>(
    view: View,
    options: List<Pair<T, View>>,
    /** The view that slides to indicate the selected option */
    val indicator: View,
    /** Optional views that get alpha 0 at the selected index and the index before it,
     * and alpha 1 at all other indices. */
    val dimmedViews: List<View>? = null,
    val animDuration: Long = 300L
) : ActiveViewAdapter(view), ValueControl<T?> {

    val values = options.map { it.first }
    val optionViews = options.map { it.second }
    private var listeners = listOf<Callback1<T?, Unit>>()

    // null for no selection
    private var selectedIndex: Int? = null

    init {
        indicator.visibility = View.INVISIBLE
        for (index in optionViews.indices) {
            optionViews[index].setOnClickListener(SelectorOptionClickListener(this, index))
        }
    }

    override fun getValue(): T?
        = selectedIndex?.let { values.getOrNull(it) }

    override fun setValue(o: T?) {
        // A value not among the options clears the selection.
        val index = values.indexOf(o)
        selectIndex(if (index == -1) null else index)
    }

    fun selectIndex(index: Int?) {
        if (index != selectedIndex) {
            // Clearing only hides the indicator; dimmed views keep their last alpha.
            if (index == null) indicator.visibility = View.INVISIBLE
            else if (selectedIndex == null) indicator.post(
                SelectorSlideRunnable(
                    this,
                    index,
                    false
                )
            )
            else indicator.post(SelectorSlideRunnable(this, index, true))

            // Updated after posting, so the runnable reads final state only through its own
            // captured index.
            selectedIndex = index
            val selected = value
            for (listener in listeners) {
                listener(selected)
            }
        }
    }

    override fun observe(update: Callback1<T?, Unit>): ActionSource<Unit> {
        listeners += update
        // A new observer gets the current value at once, but nothing when unselected.
        value?.let { update(it) }

        return { listeners -= update }
    }
}
