package framework.context.list.adapter.display

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import framework.context.list.adapter.ItemClickListener
import framework.context.list.adapter.ItemViewHolder
import app.ui.base.BasePresenter

/** Binder that inflates a layout for each item and binds it with a presenter. */
class LayoutItemBinder<T : Any>(private val layoutResId: Int, private val presenter: (View, T) -> BasePresenter?, private val holderFactory: ((View) -> ItemViewHolder<T>)? = null) : ItemBinder<T, ItemViewHolder<T>>
{
  /** A binder whose items get their presenter from [presenter], in the default view holder. */
  constructor(layoutResId: Int, presenter: (View, T) -> BasePresenter?) : this(layoutResId, presenter, null)

  private val viewType = 0

  /**
   * Without a holder factory a plain ItemViewHolder is used, and its onBind does nothing.
   */
  override fun createViewHolder(parent: ViewGroup): ItemViewHolder<T> =
      LayoutInflater.from(parent.context)
                    .inflate(layoutResId, parent, false)
                    .let { holderFactory?.invoke(it) ?: ItemViewHolder(it) }

  /** Releases the previous presenter of the holder before attaching the new one. */
  override fun bindViewHolder(holder: ItemViewHolder<T>, item: T, callback: (T) -> Unit)
  {
    // The new presenter is created before the old one is unbound, so both briefly exist for the
    // same view.
    val view: BasePresenter? = presenter(holder.itemView, item)
    // Item is cleared first so nothing sees the new item paired with the old presenter during
    // unbind.
    holder.item = null
    holder.binding?.unbind()
    holder.item = item
    holder.binding = view
    holder.itemView.setOnClickListener(ItemClickListener(callback, item))
    // Runs last so the holder sees the new item and binding in place.
    holder.onBind()
  }

  override fun unbindViewHolder(holder: ItemViewHolder<T>)
  {
    // Same clear-then-unbind order as binding; leaves the holder with no item or presenter.
    holder.item = null
    holder.binding?.unbind()
    holder.binding = null
  }

  override fun getItemViewType(item: T): Int = viewType

  override fun onAttachedToRecyclerView(host: RecyclerView, adapter: RecyclerView.Adapter<*>)
  {
  }

  override fun onDetachedFromRecyclerView(host: RecyclerView, adapter: RecyclerView.Adapter<*>)
  {
  }
}
