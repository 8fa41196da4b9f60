/*
 * Tracks the Firebase Cloud Messaging token and reports it to the backend. Construction hooks the
 * receiver service's token callback and starts a 2-second timer that fetches the token itself if
 * none has arrived. Both paths feed the same callback, which keeps only a token that differs from
 * the stored one and then calls sendTokenIfNeeded. Sending happens only when a token is known and
 * the cache holds no saved token data.
 */
package app.framework

import cache.AppCache
import callbacks.ApiCallback
import com.google.firebase.messaging.FirebaseMessaging
import domain.model.CloudTokenData
import framework.logger.Logger
import messaging.CloudMessageReceiverService
import network.ApiConfig
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class CloudMessageHandler(context: AppCache, cloudApi: ApiConfig, private val loggerOld: Logger)
{
    private val cache = context
    private val api = cloudApi
    private var refreshTimer: TimerTask? = null
    var token: String? = null
        private set

    init {

        // Any arriving token cancels the fallback timer, so the explicit fetch only runs when the
        // service delivers no token within 2000 ms.
        CloudMessageReceiverService.onTokenReceived = { token ->
            refreshTimer?.cancel()
            refreshTimer = null
            if (token != this@CloudMessageHandler.token) {
                this@CloudMessageHandler.token = token
                loggerOld.log("TOKEN >>> $token")
                sendTokenIfNeeded()
            }
        }
        // Requests the token explicitly if none has arrived within the delay.
        refreshTimer = Timer().schedule(2000) {
            refreshTimer = null
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                CloudMessageReceiverService.onTokenReceived?.invoke(token)
            }
        }
    }

    /** The name the account flow uses after login. */
    fun register() = sendTokenIfNeeded()

    fun sendTokenIfNeeded() {
        if (token == null) return
        cache.cloudTokenData().load { tokenData ->
            if (tokenData == null) {
                api.sendCloudToken(token!!, ApiCallback(
                        onSuccess = { cache.cloudTokenData().save(CloudTokenData(token), null) },
                        onError = { error -> loggerOld.e("API Error: ${error}") }
                ))
            }
        }
    }
}
