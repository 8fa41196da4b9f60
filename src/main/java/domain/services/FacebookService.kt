/*
 * Declares the Facebook operations the app depends on: login and logout against an Activity,
 * loading the user's groups and pages, and creating and ending live videos for a
 * StreamingTarget.Facebook. Operations that can fail report through an onSuccess and onFailure
 * pair, the failure side carrying a String, instead of returning a value. The nested data classes
 * carry the loaded entries.
 */
package domain.services

import android.app.Activity
import domain.model.StreamingTarget

/**
 * Facebook login, groups, pages and live video operations.
 */
interface FacebookService {
    /**
     * Gives walls, pages and groups a shared id and name so they can be handled as one type.
     */
    sealed interface NamedItem {
        val id: String
        val name: String
    }

    /**
     * Bundles a user id with the groups and pages loaded for that user.
     */
    data class FacebookData(
        val userId: String,
        val groups: List<GroupEntry>,
        val pages: List<PageEntry>
    )

    data class PersonalWall(
        override val id: String,
        override val name: String
    ) : NamedItem

    /**
     * A page carries its own access token and whether the user may create content on it.
     */
    data class PageEntry(
        override val id: String,
        override val name: String,
        val canUserCreateContent: Boolean,
        val pageAccessToken: String
    ) : NamedItem

    data class GroupEntry(
        override val id: String,
        override val name: String
    ) : NamedItem
    fun isLoggedIn(): Boolean
    fun login(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    )

    fun logout()

    fun loadGroups(
        onSuccess: (List<GroupEntry>) -> Unit,
        onFailure: (String) -> Unit,
    )

    fun loadPages(
        onSuccess: (List<PageEntry>) -> Unit,
        onFailure: (String) -> Unit,
    )

    fun getUserId(): String?

    fun postToGroup(
        groupId: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    ) = endLiveVideo(groupId, onSuccess, onFailure)

    /** Ends the live video with this id (postToGroup is the name callers use). */
    fun endLiveVideo(
        liveVideoId: String,
        success: () -> Unit,
        failure: (String) -> Unit,
    )

    fun createLiveVideo(
        streamingTarget: StreamingTarget.Facebook,
        onSuccess: (String, String?, String?) -> Unit,
        onFailure: (String) -> Unit,
    )
}
