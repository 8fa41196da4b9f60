/*
 * Invoking removes the stored update action from the owner's update observers; both fields must be
 * assigned first.
 */
package framework.cache.data

import callbacks.ActionSource
import callbacks.BinaryAction

internal class SimpleCacheMapObserve2 : ActionSource<Unit> {
  lateinit var owner: SimpleCacheMap<Any?, Any?>
  lateinit var update: BinaryAction<Any?, Any?, Unit>

  override fun invoke() {
    owner.updateObservers.remove(update)
  }
}
