/*
 * Wraps the account backend requests (password reset, password change, login, registration) as
 * ApiCall objects that do nothing until execute is called. Each call forwards to framework.api
 * with a callback that records an analytics event for the outcome, then passes null on success or
 * the ApiError on failure. Login also sets up the store and cloud messaging after success. Login
 * and register deliver errors by posting to the main looper rather than calling back directly.
 * Logged-in state is read from the stored cloud token.
 */
package app.interactor

import android.os.Handler
import android.os.Looper
import app.framework.FrameworkServices
import domain.model.ApiError
import framework.backend.AbstractApiCall
import framework.backend.ApiCall
import callbacks.ApiCallback
import callbacks.SuccessCallback

class AccountInteractor(val framework: FrameworkServices) : AppInteractor.Account {
    /**
     * Synchronous: the callback runs before this returns, and only the presence of a cloud token
     * counts, not its validity.
     */
    override fun isLoggedIn(callback: (Boolean) -> Unit) {
        callback(framework.settings.cloudToken() != null)
    }

    /**
     * Building the object sends nothing; the request is made on each execute, and success always
     * receives null.
     */
    override fun resetPassword(email: String) = object : AbstractApiCall<Any?, ApiError>() {
        override fun execute(success: (Any?) -> Unit, error: (ApiError) -> Unit) {
            framework.api.resetPassword(
                email,
                ApiCallback(
                    onSuccess = {
                        framework.analytics.trackPasswordReset()
                        success(null)
                    },
                    onError = { e ->
                        framework.analytics.trackPasswordResetError(e.toString())
                        error(e)
                    }
                )
            )
        }
    }

    override fun changePassword(oldPassword: String, newPassword: String) =
        object : AbstractApiCall<Any?, ApiError>() {
            override fun execute(success: (Any?) -> Unit, error: (ApiError) -> Unit) {
                // Same shape as resetPassword, so errors reach the caller directly on the
                // callback's thread.
                framework.api.changePassword(
                    oldPassword,
                    newPassword,
                    ApiCallback(
                        onSuccess = {
                            framework.analytics.trackPasswordChanged()
                            success(null)
                        },
                        onError = { e ->
                            framework.analytics.trackPasswordChangeError(e.toString())
                            error(e)
                        }
                    )
                )
            }
        }

    override fun login(email: String, password: String): ApiCall<Any?, ApiError> = object : AbstractApiCall<Any?, ApiError>() {
        override fun execute(success: (Any?) -> Unit, error: (ApiError) -> Unit) {
            // On success the steps run in order: analytics, store login with the id returned by
            // the API, cloud messaging registration, then the caller's success. That success is
            // called directly rather than posted, so it runs on whatever thread the API callback
            // uses, while errors are posted to the main looper.
            framework.api.login(
                email,
                password,
                SuccessCallback(
                    onSuccess = { stripeId ->
                        framework.analytics.trackLogin()
                        framework.storeManager.logIn(stripeId)
                        framework.cloudMessageHandler.register()
                        success(null)
                    },
                    onError = { e ->
                        framework.analytics.trackLoginError(e.toString())
                        Handler(Looper.getMainLooper()).post(ErrorTask(error, e))
                    }
                )
            )
        }
    }

    /**
     * Registration only tracks and forwards the result (an error on the main thread). No token,
     * store or messaging setup happens here.
     */
    override fun register(email: String, password: String, subscribe: Boolean): ApiCall<Any?, ApiError> =
        object : AbstractApiCall<Any?, ApiError>() {
            override fun execute(success: (Any?) -> Unit, error: (ApiError) -> Unit) {
                framework.api.register(
                    email,
                    password,
                    subscribe,
                    ApiCallback(
                        onSuccess = {
                            framework.analytics.trackRegister()
                            success(null)
                        },
                        onError = { e ->
                            framework.analytics.trackRegisterError(e.toString())
                            // Posted to the main looper, as login's error is.
                            Handler(Looper.getMainLooper()).post(ErrorTask(error, e))
                        }
                    )
                )
            }
        }
}
