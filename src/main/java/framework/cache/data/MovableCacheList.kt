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

  /** Keys put during the running update, null outside an update. */
  private var keptKeys: MutableSet<Key>? = null

  /**
   * Replaces the entry with the key of value in place (telling update observers when it changed),
   * or adds value at the end when the key is new.
   */
  fun put(value: Item) {
    val itemKey = key(value)
    keptKeys?.add(itemKey)
    val index = items.indexOfFirst { key(it) == itemKey }
    if (index == -1) {
      addOrUpdate(value, null)
    } else if (items[index] != value) {
      items[index] = value
      for (observer in updateObservers.toList()) {
        observer.invoke(index, value)
      }
    }
  }

  /** Runs block, which puts the new content; entries whose key it did not put are removed after it. */
  fun update(block: () -> Unit) {
    val kept = HashSet<Key>()
    keptKeys = kept
    try {
      block()
    } finally {
      keptKeys = null
    }
    for (index in items.indices.reversed()) {
      if (key(items[index]) !in kept) {
        val removed = items.removeAt(index)
        keys.remove(key(removed))
        for (observer in deleteObservers.toList()) {
          observer.invoke(index, removed)
        }
      }
    }
  }
}
