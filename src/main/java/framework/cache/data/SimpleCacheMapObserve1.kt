/*
 * Invoking removes the stored observer pair from the owner's observers; both fields must be
 * assigned before invoking.
 */
package framework.cache.data

import callbacks.ActionSource
import callbacks.Callback1

internal class SimpleCacheMapObserve1 : ActionSource<Unit> {
  lateinit var owner: SimpleCacheMap<Any?, Any?>
  lateinit var observer: Pair<Any?, Callback1<Any?, Unit>>

  override fun invoke() {
    owner.observers.remove(observer)
  }
}
