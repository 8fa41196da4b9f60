/*
 * Holds the ordered item list behind a RecyclerView adapter and reports each change to that
 * adapter. Single items change through the index methods; updateContent replaces the whole list
 * and diffs it using key and same. The attach hooks set and clear the adapter, and while it is
 * null only the list changes.
 */
package framework.context.list.adapter.source

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractSource<K, V>(
    @JvmField val key: (V) -> K,
    @JvmField val same: (V, V) -> Boolean
    ): ItemSource<V> {
    @JvmField var adapter: RecyclerView.Adapter<*>? = null
    private val items = ArrayList<V>()

    fun removeItem(index: Int): V {
        return items.removeAt(index).also { adapter?.notifyItemRemoved(index) }
    }
    fun insert(index: Int, value: V) {
        items.add(index, value)
        adapter?.notifyItemInserted(index)
    }
    fun move(oldIndex: Int, to: Int, notify: Boolean) {
        // Removing first shifts later items down, so to indexes the shortened list, e.g. moving 0
        // to 2 in [a,b,c] gives [b,c,a].
        items.removeAt(oldIndex).also { items.add(to, it) }
        if (notify) adapter?.notifyItemMoved(oldIndex, to)
    }
    fun update(index: Int, value: V) {
        items[index] = value
        adapter?.notifyItemChanged(index)
    }
    fun setItems(values: List<V>) = updateContent(values)

    fun updateContent(values: List<V>) {
        // Skips all work when given the very list it already holds, such as the one returned by
        // getItems.
        if (System.identityHashCode(values) != System.identityHashCode(items)) {
            val adapter = adapter
            if (adapter != null) {
                // The diff is computed against the current items before they are replaced
                val result = DiffUtil.calculateDiff(SourceDiffCallback(items, values, this))
                items.clear()
                items.addAll(values)
                result.dispatchUpdatesTo(adapter)
            } else {
                items.clear()
                items.addAll(values)
            }
        }
    }

    override fun onAttached(host: RecyclerView, adapter: RecyclerView.Adapter<*>) { this.adapter = adapter }
    override fun onDetached(host: RecyclerView, adapter: RecyclerView.Adapter<*>) { this.adapter = null }
    final override fun getItems(): List<V> = items
}
