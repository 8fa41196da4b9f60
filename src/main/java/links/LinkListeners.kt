package links

import com.google.firebase.messaging.RemoteMessage
import messaging.CloudMessageReceiverService

/**
 * The foreground screen's listeners for the three kinds of cloud message: an info message (title,
 * message), a link (url, title, message) and an offer of the subscriptions (title, message). The
 * message's data says its kind in "type" ("info", "url" or "subscriptions").
 */
object LinkListeners {
    /**
     * Volatile, so a message dispatched on another thread sees the latest registered listeners.
     */
    @Volatile private var info: ((String?, String?) -> Unit)? = null
    @Volatile private var link: ((String, String?, String?) -> Unit)? = null
    @Volatile private var subscriptions: ((String?, String?) -> Unit)? = null

    fun register(
        info: ((String?, String?) -> Unit)?,
        link: ((String, String?, String?) -> Unit)?,
        subscriptions: ((String?, String?) -> Unit)?
    ) {
        this.info = info
        this.link = link
        this.subscriptions = subscriptions
        // Registering also routes every received message to dispatch, replacing any earlier
        // handler; the foreground flag is ignored.
        CloudMessageReceiverService.onMessageReceived = { message, _ -> dispatch(message) }
    }

    fun dispatch(message: RemoteMessage) {
        val data = message.data
        val title = data["title"]
        val text = data["message"]
        // A "url" message without a url is dropped; any other type, or none, goes to the info
        // listener.
        when (data["type"]) {
            "url" -> data["url"]?.let { url -> link?.invoke(url, title, text) }
            "subscriptions" -> subscriptions?.invoke(title, text)
            else -> info?.invoke(title, text)
        }
    }
}
