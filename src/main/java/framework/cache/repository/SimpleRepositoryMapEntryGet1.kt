/*
 * Forwards the received value unchanged to the stored callback, which must be assigned first.
 */
package framework.cache.repository

import callbacks.Callback1
import kotlin.Unit

internal class SimpleRepositoryMapEntryGet1 : Callback1<Any?, Any?> {
  lateinit var callback: Callback1<Any?, Unit>

  override fun invoke(`value`: Any?) {
    callback.invoke(`value`)
  }
}
