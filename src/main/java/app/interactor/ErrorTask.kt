/*
 * Defers an error callback: running it hands over the stored ApiError.
 */
package app.interactor

import domain.model.ApiError

class ErrorTask(
        val error: (ApiError) -> Unit,
        val reason: ApiError
) : Runnable {
    override fun run() {
        error(reason)
    }
}
