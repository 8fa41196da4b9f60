/*
 * Serves a fixed list to a spinner. One inflater and binder make the closed spinner's view, and
 * another pair makes the drop-down rows. convertView is reused when given, and item ids are
 * positions.
 */
package framework.viewmodel.adapter.control

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

class SpinnerItemsAdapter<T, V: View>(
    private val items: List<T>,
    private val inflate: (ViewGroup) -> V,
    private val bind: (V, T) -> Unit,
    private val inflateToPopup: (ViewGroup) -> V,
    private val bindPopupItem: (V, T) -> Unit,
): BaseAdapter() {
    override fun getCount(): Int = items.count()
    override fun getItem(position: Int): T = items[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflate(parent)
        // convertView is cast to V unchecked, so it must have come from the same inflater.
        bind(view as V, items[position])
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflateToPopup(parent)
        bindPopupItem(view as V, items[position])
        return view
    }
}
