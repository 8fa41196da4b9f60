package domain.services

import com.facebook.GraphRequest
import com.facebook.GraphResponse

/**
 * The answer to ending a live video: a Graph error goes to the log and to failure, anything else is
 * success.
 */
class EndLiveVideoCallback(private val owner: DefaultFacebookConnector,
                           private val failureCallback: (String) -> Unit,
                           private val successCallback: () -> Unit) : GraphRequest.Callback {
    override fun onCompleted(response: GraphResponse) {
        val error = response.error?.errorMessage
        if (error != null) {
            owner.loggerOld.error(error)
            failureCallback(error)
            return
        }
        successCallback()
    }
}
