/*
 * A log sink that forwards lines to the remote API through sendLog, ignoring both success and
 * error callbacks.
 */
package framework.logger

import callbacks.ApiCallback
import network.ApiConfig

class RemoteHandler(
    private val api: ApiConfig,
    private val sendSensitive: Boolean,
) : LogDispatcher.LogSink {
    private val sendNormal: Boolean = true

    override fun handle(tag: String, message: String, tags: Map<*, *>?, highlighted: Boolean) {
        // && binds tighter than ||, and sendNormal is always true. So plain lines are always sent,
        // and highlighted lines only when sendSensitive is set.
        if (sendNormal && !highlighted || sendSensitive && highlighted)
            api.sendLog(
                tag = tag,
                message = message,
                tags = tags,
                callback = ApiCallback(
                    onSuccess = {},
                    onError = {},
                ),
            )
    }
}
