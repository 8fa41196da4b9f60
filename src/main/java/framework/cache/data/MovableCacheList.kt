package framework.cache.data

import callbacks.ActionSource
import callbacks.Callback1
import caching.MutableCacheList

public class MovableCacheList<Key, Item>(
  key: Callback1<Item, Key>
) : BaseCacheList<Key, Item>(key), MutableCacheList<Key, Item>{

  /**
   * Moves one item and notifies move observers with the original indices.
   */
  public override fun move(from: Int, to: Int, callback: ActionSource<Unit>?) {
    // Equal indices are a no-op and send no notification, but callback still runs.
    if (to != from) {
      // After removal, "to" indexes the shortened list, e.g. [a,b,c] move 0 to 2 gives [b,c,a].
      val item = items.removeAt(from)
      items.add(to, item)
      for (observer in moveObservers.toList()) {
        observer.invoke(from, to)
      }
    }
    callback?.invoke()
  }
}
