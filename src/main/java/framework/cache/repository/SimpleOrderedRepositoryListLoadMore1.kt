/*
 * Casts the received version to Number and calls requestMore with it and the stored
 * currentVersion, which defaults to 0.
 */
package framework.cache.repository

import callbacks.Callback1

internal class SimpleOrderedRepositoryListLoadMore1 : Callback1<Any?, Any?> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  var currentVersion: Int = 0

  override fun invoke(version: Any?) {
    owner.requestMore((version as Number).toInt(), currentVersion)
  }
}
