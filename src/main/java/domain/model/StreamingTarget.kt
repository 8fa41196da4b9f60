/*
 * Describes where a stream is sent: LocalRecord stands alone, and every other target is a
 * RemoteTarget. AuthTarget variants share an RTMP URL plus an optional key and credentials,
 * YouTube carries only a stream key, and Facebook carries post settings and tokens. The sealed
 * hierarchy lets `when` expressions over it be exhaustive, and Serializable lets a chosen target
 * be passed through Java serialization.
 */
package domain.model

import java.io.Serializable

sealed interface StreamingTarget: Serializable {
    /**
     * Groups every variant except LocalRecord.
     */
    sealed interface RemoteTarget: StreamingTarget

    object LocalRecord: StreamingTarget

    data class AhCdn(
        override val rtmpUrl: String,
        override val streamKey: String?,
        override val username: String?,
        override val password: String?
    ): AuthTarget

    data class WowzaCloud(
        override val rtmpUrl: String,
        override val streamKey: String?,
        override val username: String?,
        override val password: String?
    ): AuthTarget

    data class Custom(
        override val rtmpUrl: String,
        override val streamKey: String?,
        override val username: String?,
        override val password: String?
    ): AuthTarget

    /**
     * Shared shape of AhCdn, WowzaCloud and Custom; only rtmpUrl is required.
     */
    sealed interface AuthTarget: RemoteTarget {
        val rtmpUrl: String
        val streamKey: String?
        val username: String?
        val password: String?
    }

    data class YouTube(val streamKey: String): RemoteTarget

    /**
     * Every field is nullable, so a partly filled Facebook target can be built.
     */
    data class Facebook(
        val postTarget: PostTarget?,
        val postTitle: String?,
        val postContent: String?,
        val postPrivacy: PostPrivacy?,
        val targetToken: String?,
        val pageAccessToken: String?,
    ): RemoteTarget {
        enum class PostTarget {
            Wall, Group, Page
        }

        enum class PostPrivacy {
            Self, Friends, Everyone
        }
    }

    data class Disabled(val whyDoWeNeedThis: String?): RemoteTarget
}
