/*
 * Handles one page of the user's accounts response and turns each entry into a PageEntry. While
 * another page exists, it asks the connector for the next page and folds this page's entries into
 * the final success call, so the caller receives one list in page order. A missing body yields an
 * empty list rather than a failure.
 */
package domain.services

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse

class UserPagesCallback(private val owner: DefaultFacebookConnector,
                        private val failureCallback: (String) -> Unit,
                        private val accessToken: AccessToken,
                        private val successCallback: (List<FacebookService.PageEntry>) -> Unit) : GraphRequest.Callback {
    override fun onCompleted(graphResponse: GraphResponse) {
        val error = graphResponse.error?.errorMessage
        if (error != null) {
            owner.loggerOld.error(error)
            failureCallback(error)
        } else {
            val result = mutableListOf<FacebookService.PageEntry>()
            val obj = graphResponse.jsonObject
            if (obj == null) {
                owner.loggerOld.error("Facebook API call returned empty response")
                successCallback(result)
                return
            }

            val data = obj.getJSONArray("data")
            for (i in 0..data.length()) {
                // Check if name and id fields are set before using them

                val o = data.optJSONObject(i)
                val id = o?.optString("id")
                val name = o?.optString("name")
                // The page token is an empty string when o is null or has no access_token field.
                val at = o?.optString("access_token") ?: ""

                if (id != null && name != null) {
                    // A page is marked live-capable when its tasks array contains CREATE_CONTENT,
                    // so ["ANALYZE", "CREATE_CONTENT"] gives true. A missing tasks array leaves it
                    // false.
                    var isLive = false
                    val tasks = o.optJSONArray("tasks")
                    if (tasks != null) {
                        for (j in 0..tasks.length()) {
                            if (tasks.optString(j, "") == "CREATE_CONTENT") {
                                isLive = true
                                break
                            }
                        }
                    }

                    result.add(FacebookService.PageEntry(id, name, isLive, at))
                }
            }

            // An error on a later page reaches failureCallback alone, and the pages gathered so
            // far are discarded.
            val cursor = owner.getNextPageCursor(obj)
            if (cursor != null) {
                // Pages of the following requests are appended to the ones collected here
                owner.getUserPages(accessToken, cursor, { nextPages -> successCallback(result + nextPages) }, failureCallback)
            } else {
                successCallback(result)
            }
        }
    }
}
