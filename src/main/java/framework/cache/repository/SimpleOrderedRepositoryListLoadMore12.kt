/*
 * Reports a failed load to the owner with the stored itemCount and the received value.
 */
package framework.cache.repository

import callbacks.Callback1

internal class SimpleOrderedRepositoryListLoadMore12 : Callback1<Any?, Any?> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  var itemCount: Int = 0

  override fun invoke(it: Any?) {
    owner.loadMoreFailed(itemCount, it)
  }
}
