/*
 * Maps a Facebook error message to ApiError: text containing UnknownHostException becomes Network,
 * anything else becomes Other carrying the message.
 */
package app.interactor

import domain.model.ApiError

class FacebookInteractorQueryErrorHandler(
    private val error: (ApiError)
    -> Unit
) : (String) -> Unit {
    override fun invoke(message: String) {
        if (message.contains(
                "UnknownHostException"
            )
        ) {
            error(ApiError.Facebook.Network)
        } else {
            error(ApiError.Facebook.Other(message))
        }
    }
}
