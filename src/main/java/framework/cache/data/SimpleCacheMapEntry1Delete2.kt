/*
 * Callback that ignores its argument and runs the stored callback, if one is set.
 */
package framework.cache.data

import callbacks.ActionSource
import callbacks.Callback1
import kotlin.Unit

internal class SimpleCacheMapEntry1Delete2 : Callback1<Any?, Any?> {
  var callback: ActionSource<Unit>? = null

  override fun invoke(p1: Any?) {
    callback?.invoke()
  }
}
