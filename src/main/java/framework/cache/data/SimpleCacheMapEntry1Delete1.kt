/*
 * Callback that ignores its argument and always returns null.
 */
package framework.cache.data

import callbacks.Callback1

internal object SimpleCacheMapEntry1Delete1 : Callback1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? = null
}
