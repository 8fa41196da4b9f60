/*
 * Handles the reply to a Graph call that closes a live stream. An error message is logged through
 * the service's logger and a fixed failure text goes to onFailure; otherwise onSuccess runs with
 * no data.
 */
package domain.services

import callbacks.Callback1

import com.facebook.GraphResponse

import graph.GraphCall

class StreamCloseCallback(
        private val service: DefaultFacebookConnector,
        private val onFailure: Callback1<String, Unit>,
        private val onSuccess: () -> Unit
) : GraphCall.Callback {
    override fun onCompleted(response: GraphResponse) {
        val error = response.error?.errorMessage

        if (error != null) {
            service.logger.e(error)
            onFailure("Failed to close live stream!")
        } else {
            onSuccess()
        }
    }
}
