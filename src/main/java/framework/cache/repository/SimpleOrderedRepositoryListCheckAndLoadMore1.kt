/*
 * Casts the received version to Number and calls the owner's loadMore with its Int value.
 */
package framework.cache.repository

import callbacks.Callback1

internal class SimpleOrderedRepositoryListCheckAndLoadMore1 : Callback1<Any?, Any?> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  override fun invoke(version: Any?) {
    owner.loadMore((version as Number).toInt())
  }
}
