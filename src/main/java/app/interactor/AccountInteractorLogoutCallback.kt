/*
 * Handles the cloud-token result of a logout by unregistering that token and, once the backend
 * confirms, clearing the store login, cache, stored token and user id. Both lateinit properties
 * must be assigned before invoke, or accessing them throws.
 */
package app.interactor

import domain.model.ApiError
import domain.model.CloudTokenData
import framework.logger.LogDispatcher
import callbacks.ApiCallback

class AccountInteractorLogoutCallback : (CloudTokenData?) -> Unit {
    lateinit var error: (ApiError) -> Unit
    lateinit var interactor: AccountInteractor

    override fun invoke(data: CloudTokenData?) {
        // A null data passes a null token; on success nothing is reported back to any caller.
        interactor.framework.api.unregisterCloud(
            data?.token,
            ApiCallback(
                onSuccess = {
                    interactor.framework.storeManager.logOut()
                    interactor.framework.analytics.trackLogout()
                    interactor.framework.cache.cleaner().clear(null)
                    interactor.framework.settings.setCloudToken(null)
                    interactor.framework.settings.setUserId(null)
                },
                onError = { e ->
                    LogDispatcher.instance
                        .dispatch("USER", "logout_error: $e", null, false)
                    error(e)
                }
            )
        )
    }
}
