/*
 * Forwards the received value unchanged to the error callback, which must be assigned first.
 */
package framework.cache.repository

import callbacks.Callback1
import kotlin.Unit

internal class GetValueCallCallApi2 : Callback1<Any?, Any?> {
  lateinit var error: Callback1<Any?, Unit>

  override fun invoke(`value`: Any?) {
    error.invoke(`value`)
  }
}
