/*
 * Defines a closed hierarchy of API failure values, grouped into sealed families such as
 * authentication, project, RTMP setup and Facebook errors, so callers can match them exhaustively
 * with when. Every value is Serializable, and some carry an id, credentials or a message.
 */
package domain.model

import java.io.Serializable

/**
 * Errors reported by API calls.
 */
sealed class ApiError
/**
 * Only nested subclasses can call this constructor, and message stays null unless a subclass
 * passes one or overrides the property.
 */
private constructor(open val message: String? = null) : Serializable {
  override fun toString(): String {
    // Data subclasses generate their own toString, so this format reaches the objects, which carry
    // no message and print just their simple name, e.g. CommunicationError.
    return if (message != null) {
      "${this.javaClass.simpleName}: $message"
    } else {
      this.javaClass.simpleName
    }
  }

  object CommunicationError : ApiError()
  sealed class AuthenticationError : ApiError() {
    data class Credentials(val email: String, val password: String) : AuthenticationError()
    object EmailNotVerified : AuthenticationError()
    object NotLoggedIn : AuthenticationError()
    object InvalidPIN : AuthenticationError()
  }
  // The constructor gets no message here, but because the base property is open, reads of message
  // return this overriding value.
  data class RegisterError(override val message: String) : ApiError()
  object PasswordRequestUnknownUserError : ApiError()
  object PasswordChangeAuthFailedError : ApiError()
  sealed class ProjectError : ApiError() {
    data class UnknownProjectId(val projectId: String) : ProjectError()
    object NoOpenProject : ProjectError()
  }
  sealed class SourceError : ApiError() {
    data class UnknownSourceId(val sourceId: String) : ProjectError()
    data class InvalidVideoSource(val sourceId: String) : ApiError()
  }
  sealed class LayerError : ApiError() {
    data class UnknownLayerId(val layerId: String) : ProjectError()
  }
  /**
   * Server could not listen.
   */
  object ServerListenFailed : ApiError()
  /**
   * Connection to the server failed.
   */
  object ServerConnectionFailed : ApiError()
  sealed class RtmpStreamSetupError : ApiError() {
    object YouTubeStreamKeyMissing : RtmpStreamSetupError()
    object FacebookNotLoggedIn : RtmpStreamSetupError()
    object FacebookTargetMissing : RtmpStreamSetupError()
    object FacebookPublishFailed : RtmpStreamSetupError()
    object CustomServerDataIncomplete : RtmpStreamSetupError()
    object InternalError : RtmpStreamSetupError()
  }

  data class PurchaseFailed(override val message: String) : ApiError(message)
  sealed class Facebook : ApiError() {
    object Authentication : Facebook()
    data class Other(override val message: String) : ApiError(message)
    object Network : Facebook()
  }
  object NotImplemented : ApiError()
  // The message is optional, so Other() is allowed.
  data class Other(override val message: String? = null) : ApiError(message)
}
