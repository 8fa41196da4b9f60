/*
 * Invoking calls the owner's onRequestFinished; owner must be assigned before the first invoke.
 */
package framework.cache.repository

import callbacks.ActionSource

internal class SimpleRepositoryMapEntryRequest11 : ActionSource<Unit> {
  lateinit var owner: SimpleRepositoryMap<Any?, Any?, Any?>

  override fun invoke() {
    owner.onRequestFinished()
  }
}
