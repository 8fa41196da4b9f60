/*
 * Handles the response to the live-video creation request and turns it into the video id plus an
 * ingest server and stream key, or into a failure message for the user.
 */
package domain.services

import com.facebook.GraphRequest
import com.facebook.GraphResponse

class PublishLiveStreamCallback(private val owner: DefaultFacebookConnector,
                                private val failureCallback: (String) -> Unit,
                                private val successCallback: (String, String, String) -> Unit) : GraphRequest.Callback {
    override fun onCompleted(graphResponse: GraphResponse) {
        val error = graphResponse.error?.errorMessage
        if (error != null) {
            // The Graph error text is only logged, and the caller gets a fixed message about
            // posting permission.
            owner.loggerOld.error(error)
            failureCallback("Failed to publish live stream! Please make sure you have permission to post a live broadcast to the target selected.")
            return
        }

        val obj = graphResponse.jsonObject
        if (obj == null) {
            owner.loggerOld.error("Facebook API call returned empty response")
            failureCallback("Failed to publish live stream: Communication error!")
            return
        }


        val id = obj.optString("id")
        val url = obj.optString("secure_stream_url")
        if (id.isNullOrBlank() || url.isNullOrBlank()) {
            failureCallback("Failed to publish live stream: Communication error!")
            return
        }

        val idx = url.lastIndexOf("/")
        val server = if (idx == -1) url else url.substring(0, idx)
        val key = url.substringAfterLast("/", url)

        successCallback(id, server, key)
    }
}
