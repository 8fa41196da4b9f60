package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.framework.CloudMessageHandler

import cache.AppCache

import callbacks.ApiCallback
import callbacks.SuccessCallback

import domain.model.ApiError
import domain.services.StoreManagerApi

import framework.logger.LogDispatcher
import framework.logger.LoggerFactory

import kotlin.concurrent.thread

import network.ApiConfig

import org.koin.core.context.GlobalContext

import tracking.AnalyticsTracker

import utils.UserPreferences

/**
 * Holds the sign-in state of the user account and performs login and logout.
 */
class AccountViewModel(
    val api: ApiConfig,
    val storeManager: StoreManagerApi,
    val analytics: AnalyticsTracker,
    val cloudMessageHandler: CloudMessageHandler,
    val localCache: AppCache,
    val settings: UserPreferences
) : ViewModel() {

    /**
     * Resolved from the global Koin context on first use, so the LoggerFactory only has to be
     * registered before logging starts.
     */
    val logger by lazy {
        GlobalContext.get().get<LoggerFactory>().create(AccountViewModel::class.java)
    }

    /**
     * Loading is set before every login or logout call, so the UI can block a second request until
     * a final state arrives.
     */
    sealed class UiState {
        object Loading : UiState()
        data class LoggedIn(val user: String) : UiState()
        object LoggedOut : UiState()
        class Error(val loginError: ApiError) : UiState()
    }

    // Starts as logged in only when the email, the token and the Stripe id are all stored
    val uiState: MutableLiveData<UiState> = settings.prefs.getString("userEmail", null).let { email ->
        if (email != null && settings.getUserToken() != null && settings.getUserStripeId() != null) {
            MutableLiveData<UiState>(UiState.LoggedIn(email))
        } else {
            MutableLiveData<UiState>(UiState.LoggedOut)
        }
    }

    /**
     * Signs the user in on a background thread and posts the resulting state.
     */
    fun login(user: String, pass: String) {
        // The l call is also used from the background thread and callbacks below, so the state may
        // be posted from outside the main thread.
        uiState.postValue(UiState.Loading)

        // A new plain thread is started on each call, and api.login runs on it rather than on the
        // caller's thread.
        thread {
            // The success callback delivers the Stripe id, which is handed to the store manager
            // before the state turns LoggedIn.
            api.login(user,
                pass,
                SuccessCallback(
                    onSuccess = { stripeId ->
                        analytics.trackLogin()
                        storeManager.logIn(stripeId)
                        cloudMessageHandler.sendTokenIfNeeded()

                        uiState.postValue(UiState.LoggedIn(user))
                    },
                    onError = { reason ->
                        analytics.trackLoginError(reason.toString())

                        uiState.postValue(UiState.Error(reason))
                    }
                )
            )
        }
    }

    /**
     * Signs the user out with the stored cloud token and clears the local session.
     */
    fun logout() {
        uiState.postValue(UiState.Loading)

        // The cloud token is read first so that it can be sent with the logout request; it may be
        // null when nothing is stored.
        localCache.tokenStore().read { tokenData ->
            val token = tokenData?.token

            // Local credentials are cleared only on success; on error they stay stored and the
            // state becomes Error, not LoggedOut.
            api.logout(
                token,
                ApiCallback(
                    onSuccess = {
                        // Sign out of the store and drop the stored cloud token
                        storeManager.logOut()
                        analytics.trackLogout()
                        localCache.tokenStore().write(null)

                        // Clear the stored credentials
                        settings.setUserEmail(null)
                        settings.setUserToken(null)
                        settings.setUserStripeId(null)

                        uiState.postValue(UiState.LoggedOut)
                    },
                    onError = { reason ->
                        uiState.postValue(UiState.Error(reason))
                        LogDispatcher.instance.dispatch("USER", "logout_error: $reason", null, false)
                    }
                )
            )
        }
    }
}
