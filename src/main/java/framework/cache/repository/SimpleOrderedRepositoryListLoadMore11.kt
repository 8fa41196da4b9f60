/*
 * Casts the received items to a list, which throws when they are not one, and appends them on the
 * owner with currentVersion.
 */
package framework.cache.repository

import callbacks.Callback1

internal class SimpleOrderedRepositoryListLoadMore11 : Callback1<Any?, Any?> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  var currentVersion: Int = 0

  override fun invoke(items: Any?) {
    val list = items as List<*>
    owner.appendItems(list, currentVersion)
  }
}
