/*
 * Invoking removes the stored update callback from the owner's observers; both fields must be
 * assigned before invoking.
 */
package framework.cache.data

import callbacks.ActionSource
import callbacks.Callback1
import kotlin.Unit

internal class SimpleCacheValueObserve2 : ActionSource<Unit> {
  lateinit var owner: SimpleCacheValue<Any?>
  lateinit var update: Callback1<Any?, Unit>

  override fun invoke() {
    owner.observers.remove(update)
  }
}
