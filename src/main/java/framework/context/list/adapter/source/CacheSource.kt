/*
 * Keeps its items in step with a ReadOnlyCacheList while attached, by subscribing its own mutation
 * methods to the cache's observe call and releasing that subscription on detach.
 */
package framework.context.list.adapter.source

import androidx.recyclerview.widget.RecyclerView
import caching.ReadOnlyCacheList

class CacheSource<K, V : Any>(key: V.() -> K, same: (V, V) -> Boolean, @JvmField val cache: ReadOnlyCacheList<*, V>): AbstractSource<K, V>(key, same) {
    override fun refresh() {}

    private var disposable: (() -> Unit)? = null

    override fun onAttached(host: RecyclerView, adapter: RecyclerView.Adapter<*>) {
        super.onAttached(host, adapter)
        // Releases any earlier subscription so that a repeated attach leaves only one observer.
        disposable?.invoke()
        disposable = cache.observe(this::updateContent, this::insert, this::update, { pos, _ -> removeItem(pos) }, onMove = { from, to -> move(from, to, true) })
    }
    override fun onDetached(host: RecyclerView, adapter: RecyclerView.Adapter<*>) {
        super.onDetached(host, adapter)
        disposable?.invoke()
        disposable = null
    }
}
