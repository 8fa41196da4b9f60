/*
 * Models the media sources a project can use as a sealed set of data classes, each with a fixed id
 * and a mutable name. renamed() returns a copy, so any other holder of the original instance keeps
 * the old name; types outside the four data classes come back unchanged.
 */
package domain.model

import java.io.Serializable

sealed interface SourceInfo : Serializable {
    val id: String
    var name: String

    /** A copy under another name, so a project that holds this instance keeps its own. */
    fun renamed(newName: String): SourceInfo = when (this) {
        is LocalCamera -> copy(name = newName)
        is RemoteCamera -> copy(name = newName)
        is LocalVideo -> copy(name = newName)
        is LocalImage -> copy(name = newName)
        else -> this
    }
    data class LocalCamera(
        override val id: String,
        override var name : String,
    ) : CameraInfo {
        /**
         * Declared in the class body, so hasAudio is left out of equals, copy and toString.
         */
        val hasAudio = true
    }
    data class RemoteCamera(
        override val id: String,
        override var name : String,
    ) : CameraInfo {
        val hasAudio = true
    }

    data class LocalVideo(
        override val id: String,
        override var name : String,
        val uri: String,
    ) : SourceInfo {
        val hasAudio = true
    }

    data class LocalImage(
        override val id: String,
        override var name : String,
        val uri: String?,
    ) : SourceInfo {
        val hasAudio = false
    }

    interface CameraInfo : SourceInfo {
    }
}
