package messaging

import com.google.firebase.messaging.RemoteMessage

/**
 * Hands on what the messaging service (framework.analytics.MessagingService) receives: a new push token
 * to CloudMessageHandler, a received message to the listener the foreground screen sets.
 */
object CloudMessageReceiverService {
    @Volatile
    var onTokenReceived: ((String) -> Unit)? = null

    /** Gets each received message and whether the app is in the foreground. */
    @Volatile
    var onMessageReceived: ((RemoteMessage, Boolean) -> Unit)? = null

    fun dispatch(message: RemoteMessage, foreground: Boolean) {
        // With no listener set, the message is dropped; LinkListeners.register sets this listener.
        onMessageReceived?.invoke(message, foreground)
    }
}
