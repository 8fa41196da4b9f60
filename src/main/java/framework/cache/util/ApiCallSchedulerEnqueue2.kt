/*
 * No-argument function object yielding an AsyncOp; its lateinit call and scheduler fields must be
 * assigned before being read.
 */
package framework.cache.util

import framework.backend.ApiCall

internal class ApiCallSchedulerEnqueue2 : () -> AsyncOp {
  lateinit var call: ApiCall<Any, Any>
  lateinit var scheduler: ApiCallScheduler
  // Always fails with a NullPointerException.
  override fun invoke(): AsyncOp {
    throw NullPointerException()
  }
}
