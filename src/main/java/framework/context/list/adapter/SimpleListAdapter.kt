/*
 * Feeds a RecyclerView from an item source and hands row creation, binding, recycling and view
 * types to a binder. Attach goes to the binder, then the source, then each registered attach
 * listener; detach goes to the source before the binder, then the listeners. The binder gets
 * itemEvent's emit as the callback for each bound item.
 */
package framework.context.list.adapter

import listeners.ListAttachListener
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import framework.context.list.adapter.display.ItemBinder
import framework.context.list.adapter.source.ItemSource
import framework.datamodel.event.DataModels

/** Adapter that takes its items from an [ItemSource] and binds them with an [ItemBinder]. */
class SimpleListAdapter<Item>(val dataSource: ItemSource<Item>,
                              var binder: ItemBinder<Item, ItemViewHolder<Item>>) : RecyclerView.Adapter<ItemViewHolder<Item>>()
{

  val idProvider: ((Item) -> Long)? = null

  private val attachListeners = ArrayList<ListAttachListener>()

  val itemEvent = DataModels.TypedEvent<Item>()
  /**
   * The same event with its item type erased, for callers that don't know Item.
   */
  val rawItemEvent: DataModels.TypedEvent<*> = itemEvent

  override fun onAttachedToRecyclerView(host: RecyclerView)
  {
    binder.onAttachedToRecyclerView(host, this)
    dataSource.onAttachedToRecyclerView(host, this)
    attachListeners.forEach { it.onAttachedToRecyclerView(host, this) }
  }

  override fun onBindViewHolder(holder: ItemViewHolder<Item>, position: Int)
  {
    // The source's items list is indexed directly, so position must lie within its current size;
    // the source is told of the bind only after the binder has finished.
    binder.bindViewHolder(holder, dataSource.items[position], itemEvent::emit)
    dataSource.onItemBound()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<Item>
      = binder.createViewHolder(parent)

  override fun onDetachedFromRecyclerView(host: RecyclerView)
  {
    dataSource.onDetachedFromRecyclerView(host, this)
    binder.onDetachedFromRecyclerView(host, this)
    attachListeners.forEach { it.onDetachedFromRecyclerView(host, this) }
  }

  override fun onViewRecycled(holder: ItemViewHolder<Item>)
  {
    binder.unbindViewHolder(holder)
  }

  override fun getItemCount(): Int = dataSource.items.size

  /**
   * Without an idProvider a row has no stable id and RecyclerView.NO_ID is returned.
   */
  override fun getItemId(position: Int): Long =
      idProvider?.invoke(dataSource.items[position]) ?: RecyclerView.NO_ID

  /**
   * The binder picks the view type from the item itself; createViewHolder ignores viewType, so the
   * binder's own holder is used for every type.
   */
  override fun getItemViewType(position: Int): Int =
      binder.getItemViewType(dataSource.items[position])

}
