/*
 * Runnable that applies a connection result to the presenter: kind 0 goes to the validation-error
 * handler, and any other kind shows the studio address in the status.
 */
package app.screen.projects.external

import domain.model.StudioAddressData

internal class ConnectResultTask(
    private val presenter: ConnectAsExternalPresenter,
    private val payload: Any,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> presenter.onValidationError()
            else -> {
                // Any nonzero kind needs a StudioAddressData payload, or this cast throws
                // ClassCastException.
                val address = payload as StudioAddressData
                presenter.status.value = "Trying to connect to ${address.ip}:${address.port}"
            }
        }
    }
}
