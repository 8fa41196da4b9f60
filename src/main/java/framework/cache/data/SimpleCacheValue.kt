/*
 * Holds one cached value, read from the store at construction. A set writes to the store when the
 * new item differs from the current one. It tells observers only when the value itself changes,
 * and it always runs its callback. A get passes the current value, or null when nothing is held.
 */
package framework.cache.data

import callbacks.Callback1
import caching.CacheItem
import caching.CacheStore
import caching.CacheValue

public class SimpleCacheValue<T>(
  public val store: CacheStore<T>
) : CacheValue<T> {
  public val observers: ArrayList<Callback1<T, Unit>> = ArrayList()

  public var current: CacheItem<T>? = store.read()

  public override fun set(`value`: T, callback: Callback1<T, Unit>?) {
    val oldValue = current?.value
    val item: CacheItem<T>? = CacheItem(`value`)
    if (current == null || item != current) {
      current = item
      store.write(item)
      if (`value` != oldValue) {
        for (observer in observers.toList()) {
          observer.invoke(`value`)
        }
      }
    }
    callback?.invoke(`value`)
  }

  @Suppress("UNCHECKED_CAST")
  public override fun get(callback: Callback1<T, Unit>) {
    callback.invoke(current?.value as T)
  }
}
