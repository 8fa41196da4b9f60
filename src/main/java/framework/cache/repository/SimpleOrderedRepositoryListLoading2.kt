/*
 * Invoking removes the stored observer from the owner's loading collection; owner and observer
 * must be assigned first.
 */
package framework.cache.repository

import callbacks.ActionSource
import callbacks.BinaryAction

internal class SimpleOrderedRepositoryListLoading2 : ActionSource<Unit> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  lateinit var observer: BinaryAction<Int, Boolean, Unit>

  override fun invoke() {
    owner.loading.remove(observer)
  }
}
