/*
 * Function object that takes a ready callback and an AsyncOp listener and yields an AsyncOp; both
 * lateinit fields must be assigned before being read.
 */
package framework.cache.util

import framework.backend.ApiCall

internal class ApiCallSchedulerEnqueue1 : (() -> Unit, (AsyncOp) -> Unit) -> AsyncOp {
  lateinit var call: ApiCall<Any, Any>
  lateinit var scheduler: ApiCallScheduler
  // Always fails with a NullPointerException.
  override fun invoke(ready: () -> Unit, listener: (AsyncOp) -> Unit): AsyncOp {
    throw NullPointerException()
  }
}
