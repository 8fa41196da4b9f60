/*
 * Writes the received value into the owner's local via set, passing the stored callback along.
 */
package framework.cache.repository

import callbacks.Callback1

internal class SimpleRepositoryValueGet2 : Callback1<Any?, Any?> {
  lateinit var owner: SimpleRepositoryValue<Any?, Any?>

  lateinit var callback: Callback1<Any?, Unit>

  override fun invoke(`value`: Any?) {
    owner.local.set(`value`, callback)
  }
}
