/*
 * Second step of the Facebook fetch: given the loaded groups, loads pages and combines user id,
 * groups and pages into one FacebookData.
 */
package app.interactor

import domain.model.ApiError
import domain.services.FacebookService

class FacebookInteractorQueryData(
    private val backend: FacebookInteractor,
    private val success: (FacebookService.FacebookData) -> Unit,
    private val error: (ApiError) -> Unit
) : (List<FacebookService.GroupEntry>) -> Unit {
    override fun invoke(groups: List<FacebookService.GroupEntry>) {
        backend.framework.facebookConnector.loadPages(
            {
                // The user id is asserted non-null, so a missing id throws instead of reaching
                // error.
                success(
                    FacebookService.FacebookData(
                        backend.framework.facebookConnector.getUserId()!!,
                        groups,
                        it
                    )
                )
            },
            { error(ApiError.Facebook.Other(it)) }
        )
    }
}
