package framework.context.list.adapter

import android.view.View

/** Click listener that hands the bound data to the listener. */
class ItemClickListener<T : Any>(val listener: (T) -> Unit, val data: T) : View.OnClickListener
{
  // The view argument is ignored; the item captured at construction is always passed.
  override fun onClick(v: View?) {
    listener(data)
  }
}
