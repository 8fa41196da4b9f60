/*
 * Casts the received version to Number and calls the stored observer with its Int value and true.
 */
package framework.cache.repository

import callbacks.BinaryAction
import callbacks.Callback1

internal class SimpleOrderedRepositoryListLoading1 : Callback1<Any?, Any?> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  lateinit var observer: BinaryAction<Int, Boolean, Unit>

  override fun invoke(version: Any?) {
    observer((version as Number).toInt(), true)
  }
}
