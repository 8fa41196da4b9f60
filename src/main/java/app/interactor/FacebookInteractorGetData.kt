/*
 * Fetches the user's Facebook groups and pages, logging into Facebook first when needed.
 */
package app.interactor

import android.app.Activity
import domain.model.ApiError
import domain.services.FacebookService
import framework.backend.AbstractApiCall

class FacebookInteractorGetData(
    private val backend: FacebookInteractor
) : AbstractApiCall<FacebookService.FacebookData, ApiError>() {
    override fun execute(
        success: (FacebookService.FacebookData) -> Unit,
        error: (ApiError) -> Unit
    ) {
        // Already logged in: go straight to loading groups.
        if (backend.framework.facebookConnector.isLoggedIn()) {
            backend.framework.facebookConnector.loadGroups(
                FacebookInteractorQueryData(backend, success, error),
                FacebookInteractorQueryErrorHandler(error)
            )
        } else {
            // Login needs an Activity, so any other kind of Context fails immediately with
            // ApiError.Other.
            val activity = backend.contextProvider()
            if (activity is Activity) {
                backend.framework.facebookConnector.login(
                    activity,
                    {
                        // After a successful login the same group-then-page chain runs as in the
                        // logged-in branch; the login event is tracked once loadGroups has been
                        // started, not after it finishes.
                        backend.framework.facebookConnector.loadGroups(
                            FacebookInteractorQueryData(backend, success, error),
                            FacebookInteractorQueryErrorHandler(error)
                        )
                        backend.framework.analytics.trackFacebookLogin()
                    },
                    {
                        // A failed login is reported as ApiError.Facebook.Authentication whatever
                        // the cause.
                        backend.framework.analytics
                            .trackFacebookLoginError("Facebook login failed")
                        error(ApiError.Facebook.Authentication)
                    }
                )
            } else error(ApiError.Other("Not attached to activity."))
        }
    }
}
