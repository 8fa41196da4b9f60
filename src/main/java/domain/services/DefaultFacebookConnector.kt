/*
 * Connects the app to Facebook through the Android SDK: it runs login and logout, reads the
 * current access token, pages through the user's groups and pages, and creates and ends live
 * videos with Graph API requests. Every network call is asynchronous, and results come back only
 * through the success and failure lambdas passed in. The group and page listings follow the paging
 * cursor by recursion, and each step wraps the caller's success lambda so the final call receives
 * all entries. The login callback is registered for each login and unregistered whichever way that
 * login ends.
 */
package domain.services

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistryOwner
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import domain.model.StreamingTarget
import framework.logger.Logger
import org.json.JSONObject

class DefaultFacebookConnector(val loggerOld: Logger) : FacebookService {
    private val callbackManager = CallbackManagerImpl()

    private val permissions = listOf(
        "publish_video",
        "pages_manage_posts",
        "pages_read_engagement",
        "publish_to_groups"
    )

    /**
     * Returns the after cursor only when the response has a paging object with a non-empty next
     * link. For example, paging {next: "...", cursors: {after: "QVF"}} gives "QVF". A missing
     * paging object, an empty next link or missing cursors gives null, which ends the recursion in
     * getUserGroups and UserPagesCallback.
     */
    fun getNextPageCursor(graphResponse: JSONObject): String? {
        val paging = graphResponse.optJSONObject("paging")
        if (paging != null) {
            val nextPageUrl = paging.optString("next")
            if (nextPageUrl.isNullOrEmpty()) {
                // Last page
                return null
            }

            val cursors = paging.optJSONObject("cursors")
            return cursors?.optString("after")
        }

        return null
    }

    override fun login(activity: Activity, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, LoginCallback(loginManager, this, onSuccess, onFailure))
        // The activity must implement ActivityResultRegistryOwner, or this cast throws
        // ClassCastException.
        loginManager.logIn(activity as ActivityResultRegistryOwner, callbackManager, permissions)
    }

    override fun logout() {
        LoginManager.getInstance().logOut()
    }

    override fun isLoggedIn(): Boolean {
        return AccessToken.isCurrentAccessTokenActive()
    }

    override fun loadGroups(success: (List<FacebookService.GroupEntry>) -> Unit, failure: (String) -> Unit) {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken == null) {
            failure("User not logged in")
            return
        }

        getUserGroups(accessToken, null, success, failure)
    }

    /**
     * Fetches one page of groups and, while getNextPageCursor returns a cursor, calls itself with
     * a success lambda that puts this page's entries first. For example, pages of 2 and 3 groups
     * reach the caller as one list of 5 in page order. An error on any page calls failure alone,
     * and the entries already collected are dropped.
     */
    fun getUserGroups(accessToken: AccessToken, cursor: String?, success: (List<FacebookService.GroupEntry>) -> Unit, failure: (String) -> Unit) {
        val path = "/${accessToken.userId}/groups"
        val params = Bundle()
        if (cursor != null) {
            params.putString("after", cursor)
        }

        val request = GraphRequest.newGraphPathRequest(accessToken, path) { graphResponse ->
            val error = graphResponse.error?.errorMessage
            if (error != null) {
                loggerOld.error(error)
                failure(error)
            } else {
                val result = mutableListOf<FacebookService.GroupEntry>()
                val obj = graphResponse.jsonObject
                // A missing JSON body ends the listing as an empty success, not as a failure.
                if (obj == null) {
                    loggerOld.error("Facebook API call returned empty response")
                    success(result)
                    return@newGraphPathRequest
                }
                loggerOld.info(obj.toString())

                val data = obj.getJSONArray("data")
                // The range includes data.length(), and at that index optJSONObject returns null,
                // so nothing is added.
                for (i in 0..data.length()) {
                    val item = data.optJSONObject(i)

                    val id = item?.getString("id")
                    val name = item?.getString("name")

                    if (id != null && name != null) {
                        result.add(FacebookService.GroupEntry(id,name))
                    }

                }

                val cursor = getNextPageCursor(obj)
                if (cursor != null) {
                    // Groups of the following requests are appended to the ones collected here
                    getUserGroups(accessToken, cursor, { nextGroups -> success(result + nextGroups) }, failure)
                } else {
                    success(result)
                }
            }
        }
        request.parameters = params
        request.executeAsync()
    }

    override fun loadPages(
        success: (List<FacebookService.PageEntry>) -> Unit,
        failure: (String) -> Unit
    ) {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken == null) {
            failure("User not logged in")
            return
        }
        getUserPages(accessToken, null, success, failure)
    }

    override fun getUserId(): String? {
        return AccessToken.getCurrentAccessToken()?.userId
    }

    override fun createLiveVideo(streamingTarget: StreamingTarget.Facebook,
                                 success: (String, String?, String?) -> Unit,
                                 failure: (String) -> Unit) {
        // Login is checked before the target, so without a login the login message is reported
        // even when no target is set.
        val foundAT = AccessToken.getCurrentAccessToken()
        if (foundAT == null) {
            failure("Failed to publish live stream! Please log in to Facebook to start a live broadcast.")
            return
        }

        val token = streamingTarget.pageAccessToken
        // With a page access token, a new token is built from it that keeps the current token's
        // application id, user id and permission sets, and the remaining fields are null.
        // Otherwise the user's own token posts the video.
        val at = if (token != null) {
            AccessToken(
                token,
                foundAT.applicationId,
                foundAT.userId,
                foundAT.permissions,
                foundAT.declinedPermissions,
                null,
                null,
                null,
                null,
                null
            )
        } else {
            foundAT
        }
        // Without a target token, failure is reported and the method returns.
        val target = streamingTarget.targetToken ?: run {
            failure("Failed to publish live stream! No broadcast target was selected.")
            return
        }
        val path = "/$target/live_videos"
        val params = Bundle()
        val body = JSONObject()
        body.put("status", "LIVE_NOW")

        // Privacy is sent only when postPrivacy is set. Friends maps to ALL_FRIENDS, Everyone maps
        // to EVERYONE and any other value maps to SELF.
        streamingTarget.postPrivacy?.let {
            val selfurl = when (it) {
                StreamingTarget.Facebook.PostPrivacy.Friends -> "ALL_FRIENDS"
                StreamingTarget.Facebook.PostPrivacy.Everyone -> "EVERYONE"
                else -> "SELF"
            }
            val privacy = JSONObject()
            privacy.put("value", selfurl)
            body.put("privacy", privacy)
        }

        val title = streamingTarget.postTitle
        // Title and description are left out of the body when they are null or blank.
        if (!title.isNullOrBlank()) {
            body.put("title", title)
        }

        val description = streamingTarget.postContent
        if (!description.isNullOrBlank()) {
            body.put("description", description)
        }
        loggerOld.info(body.toString())

        val request = GraphRequest.newPostRequest(at, path, body, PublishLiveStreamCallback(this, failure, success))
        request.parameters = params
        request.executeAsync()
    }

    override fun endLiveVideo(liveVideoId: String, success: () -> Unit, failure: (String) -> Unit) {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken == null) {
            failure("User not logged in")
            return
        }

        // Ends the broadcast by posting end_live_video=true to the live video's own node, both as
        // a parameter and in the body, using the user's token rather than a page token.
        val path = "/$liveVideoId"
        val params = Bundle()
        params.putBoolean("end_live_video", true)
        val body = JSONObject()
        body.put("end_live_video", true)

        val request = GraphRequest.newPostRequest(accessToken, path, body, EndLiveVideoCallback(this, failure, success))
        request.parameters = params
        request.executeAsync()
    }

    /**
     * UserPagesCallback parses each page and calls back here with the next cursor while another
     * page exists.
     */
    fun getUserPages(accessToken: AccessToken, cursor: String?, success: (List<FacebookService.PageEntry>) -> Unit, failure: (String) -> Unit) {
        val path = "/${accessToken.userId}/accounts"
        val params = Bundle()

        if (cursor != null) {
            params.putString("after", cursor)
        }

        val request = GraphRequest.newGraphPathRequest(accessToken, path, UserPagesCallback(this, failure, accessToken, success))
        request.parameters = params
        request.executeAsync()
    }

    /**
     * On cancel neither lambda is called. Every outcome unregisters this callback from the shared
     * callbackManager, so the next login registers a fresh one.
     */
    private class LoginCallback(private val loginManager: LoginManager,
                                private val owner: DefaultFacebookConnector,
                                private val onSuccess: () -> Unit,
                                private val onFailure: (String) -> Unit) : FacebookCallback<LoginResult> {
        override fun onCancel() {
            loginManager.unregisterCallback(owner.callbackManager)
        }

        override fun onSuccess(result: LoginResult) {
            loginManager.unregisterCallback(owner.callbackManager)
            onSuccess.invoke()
        }

        override fun onError(error: FacebookException) {
            loginManager.unregisterCallback(owner.callbackManager)
            onFailure(error.localizedMessage ?: "Login Failed")
        }

    }
}
