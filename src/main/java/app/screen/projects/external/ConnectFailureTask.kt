/*
 * Runnable that, when run, reports a failed connection through the presenter's validation-error
 * handler.
 */
package app.screen.projects.external

import domain.model.ApiError

internal class ConnectFailureTask(
    private val presenter: ConnectAsExternalPresenter,
    private val error: ApiError,
) : Runnable {
    override fun run() {
        presenter.onValidationError()
    }
}
