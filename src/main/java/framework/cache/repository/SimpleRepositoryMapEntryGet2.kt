/*
 * Ignores the received value and calls the stored callback with null instead.
 */
package framework.cache.repository

import callbacks.Callback1
import kotlin.Unit

internal class SimpleRepositoryMapEntryGet2 : Callback1<Any?, Any?> {
  lateinit var callback: Callback1<Any?, Unit>

  override fun invoke(p1: Any?) {
    callback.invoke(null)
  }
}
