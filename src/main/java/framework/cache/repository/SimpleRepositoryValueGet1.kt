/*
 * Passes the received value unchanged to the stored callback, which must be assigned beforehand.
 */
package framework.cache.repository

import callbacks.Callback1
import kotlin.Unit

internal class SimpleRepositoryValueGet1 : Callback1<Any?, Any?> {
  lateinit var callback: Callback1<Any?, Unit>

  override fun invoke(p1: Any?) {
    callback.invoke(p1)
  }
}
