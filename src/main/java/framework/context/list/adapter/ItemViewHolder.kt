/*
 * Row holder that keeps the bound item and its presenter; subclasses override onBind for per-bind
 * setup.
 */
package framework.context.list.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BasePresenter

open class ItemViewHolder<Item>(view: View) : RecyclerView.ViewHolder(view)
{
  var binding: BasePresenter? = null
  var item: Item? = null

  open fun onBind() {}
}
