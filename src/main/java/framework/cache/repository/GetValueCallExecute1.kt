/*
 * A non-null value goes straight to success; null makes the owner callApi with the same success
 * and error.
 */
package framework.cache.repository

import callbacks.Callback1

internal class GetValueCallExecute1 : Callback1<Any?, Any?> {
  lateinit var owner: GetValueCall<Any?, Any?>

  lateinit var success: Callback1<Any?, Unit>

  lateinit var error: Callback1<Any?, Unit>

  override fun invoke(p1: Any?) {
    if (p1 != null) {
      success.invoke(p1)
    } else {
      owner.callApi(success, error)
    }
  }
}
