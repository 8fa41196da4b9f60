/*
 * Stateless action whose invoke does nothing and returns Unit.
 */
package framework.cache.repository

import callbacks.ActionSource

internal object SimpleRepositoryMapEntryObserve1 : ActionSource<Unit> {
  override fun invoke(): Unit = Unit
}
