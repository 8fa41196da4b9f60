/*
 * Ignores its argument and passes the stored apiValue, null until assigned, to success.
 */
package framework.cache.repository

import callbacks.Callback1
import kotlin.Unit

internal class GetValueCallCallApi11 : Callback1<Any?, Any?> {
  lateinit var success: Callback1<Any?, Unit>

  var apiValue: Any? = null

  override fun invoke(p1: Any?) {
    success.invoke(apiValue)
  }
}
