/*
 * Stateless action that does nothing when invoked and returns Unit.
 */
package framework.cache.repository

import callbacks.ActionSource

internal object SimpleRepositoryValueSubscribeUnobserve1 : ActionSource<Unit> {
  override fun invoke(): Unit = Unit
}
