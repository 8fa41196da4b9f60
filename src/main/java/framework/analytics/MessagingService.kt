/*
 * Firebase messaging entry point: each received message goes to
 * CloudMessageReceiverService.dispatch with the flag true. Each new token goes to onTokenReceived,
 * which is skipped while null.
 */
package framework.analytics

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import messaging.CloudMessageReceiverService

class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        CloudMessageReceiverService.dispatch(message, true)
    }

    override fun onNewToken(token: String) {
        CloudMessageReceiverService.onTokenReceived?.invoke(token)
    }
}
