/*
 * Writes the received value into the owner's local via set, handing success as its callback.
 */
package framework.cache.repository

import callbacks.Callback1

internal class GetValueCallCallApi1 : Callback1<Any?, Any?> {
  lateinit var owner: GetValueCall<Any?, Any?>

  lateinit var success: Callback1<Any?, Unit>

  override fun invoke(apiValue: Any?) {
    owner.local.set(apiValue, success)
  }
}
