package framework.analytics

import com.google.firebase.messaging.FirebaseMessagingService
import e8.u_2
import tracking.Analytics

class MessagingService : FirebaseMessagingService() {
    override fun d(message: u_2) {
        Analytics.dispatch(message, true)
    }

    override fun e(token: String) {
        // A new token is dropped when no token listener is set.
        Analytics.tokenListener?.invoke(token)
    }
}
