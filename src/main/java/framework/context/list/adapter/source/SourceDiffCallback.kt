/*
 * Lets DiffUtil compare an old and a new item list through a source's functions: equal keys mean
 * two positions hold the same item, and same decides whether that item's contents changed.
 */
package framework.context.list.adapter.source

import androidx.recyclerview.widget.DiffUtil

internal class SourceDiffCallback<K, V>(@JvmField val oldList: List<V>, @JvmField val newList: List<V>, @JvmField val callback: AbstractSource<K, V>): DiffUtil.Callback() {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = callback.same(oldList[oldItemPosition], newList[newItemPosition])
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = callback.key(oldList[oldItemPosition]) == callback.key(newList[newItemPosition])
    override fun getNewListSize(): Int = newList.size
    override fun getOldListSize(): Int = oldList.size
}
