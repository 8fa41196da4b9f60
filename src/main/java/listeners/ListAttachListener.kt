package listeners

import androidx.recyclerview.widget.RecyclerView

/** Told when the list adapter it belongs to is attached to or detached from a RecyclerView. */
interface ListAttachListener {
    /**
     * Both get the host list and the adapter, so one listener can serve several adapters.
     */
    fun onAttachedToRecyclerView(host: RecyclerView, adapter: RecyclerView.Adapter<*>)

    fun onDetachedFromRecyclerView(host: RecyclerView, adapter: RecyclerView.Adapter<*>)
}
