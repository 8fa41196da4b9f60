/*
 * Resets the owner's cursor, end and loading state, then clears local with setAndRefresh as its
 * callback.
 */
package framework.cache.repository

import callbacks.ActionSource

internal class SimpleOrderedRepositoryListClear1 : ActionSource<Unit> {
  lateinit var owner: SimpleOrderedRepositoryList<Any?, Any?, Any?, Any?>

  override fun invoke() {
    owner.cursor = null
    owner.setEnd(false)
    owner.setLoading(false)
    owner.local.clear(owner.setAndRefresh)
  }
}
