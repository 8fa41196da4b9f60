/*
 * Subclasses AbstractSource with a protected constructor and overrides the attach, detach and
 * refresh hooks; attach and detach first run the base adapter bookkeeping.
 */
package framework.context.list.adapter.source

import androidx.recyclerview.widget.RecyclerView
import java.util.Objects

class RepositorySource<K, V : Any> protected constructor(): AbstractSource<K, V>(null!!, null!!) {
    override fun onAttached(host: RecyclerView, adapter: RecyclerView.Adapter<*>) {
        super.onAttached(host, adapter)
        // Requires the host RecyclerView to already have an adapter set.
        Objects.requireNonNull(host.adapter)
        throw NullPointerException()
    }

    override fun onDetached(host: RecyclerView, adapter: RecyclerView.Adapter<*>) {
        super.onDetached(host, adapter)
    }

    override fun refresh() {
        throw NullPointerException()
    }
}
