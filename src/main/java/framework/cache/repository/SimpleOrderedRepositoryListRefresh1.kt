/*
 * Sets the owner's cursor to null and end and loading to false, then clears local with
 * setAndRefresh as its callback.
 */
package framework.cache.repository

import callbacks.ActionSource

internal class SimpleOrderedRepositoryListRefresh1 : ActionSource<Unit> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  override fun invoke() {
    owner.cursor = null
    owner.setEnd(false)
    owner.setLoading(false)
    owner.local.clear(owner.setAndRefresh)
  }
}
