/*
 * Drives a Spinner as an item list with a tracked selection. setItems appends defaultValue to the
 * items when hasDefault is set and the value is absent, and builds indexMap from item to position.
 * It also attaches a SpinnerItemSelectedListener, which calls back into maybeDefault and
 * notifySelected. Only notifySelected changes selected and notifies observers.
 */
package framework.viewmodel.adapter.control

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Spinner
import framework.viewmodel.adapter.view.ActiveViewAdapter
import ui.ItemListControl

open class SpinnerAdapter<T, V: View>(
    spinner: Spinner,
    private val inflate: (ViewGroup) -> V,
    private val bind: (V, T) -> Unit,
    private val inflatePopup: (ViewGroup) -> V = inflate,
    private val bindToPopup: (V, T) -> Unit = bind,
    defaultValue: T,
    private val popupOffset: ((Int, Int) -> Int)? = null,
    hasDefault: Boolean = true,
    visibility: Int = View.GONE
): ActiveViewAdapter(spinner, visibility), ItemListControl<T>
{
    val spinner: Spinner = spinner
    val defaultValue = defaultValue
    val hasDefault = hasDefault
    private val observers = mutableListOf<(T) -> Unit>()
    private var selected = defaultValue
    internal var indexMap = mapOf<T, Int>()

    internal fun notifySelected(value: T) {
        // Repeats are dropped, so when the spinner echoes a selection that setValue already
        // stored, no observer is notified twice.
        if (value == selected) return
        selected = value
        // Iterates over a copy, so observers can unsubscribe while being notified.
        ArrayList(observers).forEach { it.invoke(value) }
    }

    /**
     * A position past the supplied items can only be the appended default. For example, items [a,
     * b] with default d put d at position 2, and maybeDefault(2) returns d.
     */
    internal fun maybeDefault(index: Int): T
        = if (hasDefault && index > items.lastIndex) defaultValue else items[index]

    override fun getValue(): T = selected
    override fun setValue(value: T) {
            // Null falls back to defaultValue. If that is also null the spinner gets position -1,
            // and a non-null value missing from indexMap throws.
            val v = value ?: defaultValue
            if (v == selected) return
            // Stored before the spinner is moved: its first callback, which may come before
            // setSelection returns, restores the stored selection.
            notifySelected(v)
            spinner.setSelection(if (v != null) indexMap[v] ?: throw IllegalArgumentException() else -1)
        }
    private var items: List<T> = listOf()

    override fun observe(update: (T) -> Unit): () -> Unit {
        observers.add(update)
        return { observers.remove(update) }
    }

    override fun setItems(value: List<T>) {
        items = value
        val allItems = value.toList().let { if (hasDefault && defaultValue !in it) it + defaultValue else it }
        indexMap = allItems.withIndex().associate { it.value to it.index }
        if (allItems.isNotEmpty()) {
            spinner.adapter = SpinnerItemsAdapter(allItems, inflate, bind, inflatePopup, bindToPopup)
            if (popupOffset != null) {
                // The first drop-down row is measured without constraints, and popupOffset turns
                // its height and the item count into the popup's vertical offset.
                val frame = FrameLayout(spinner.context)
                spinner.adapter?.takeIf { it.count > 0 }?.let {
                    val view = it.getDropDownView(0, null, frame)
                    view.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    )
                    spinner.dropDownVerticalOffset = popupOffset.invoke(view.measuredHeight, it.count)
                }
            }
            // The listener is attached only once. An empty list clears it, so the next non-empty
            // list gets a new one.
            if (spinner.onItemSelectedListener == null) {
                spinner.onItemSelectedListener = SpinnerItemSelectedListener(this)
            }
        }
        else {
            spinner.onItemSelectedListener = null
            spinner.adapter = null
        }
    }
}
