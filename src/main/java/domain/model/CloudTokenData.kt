/*
 * Pairs a nullable token with a sent-to-server flag, true by default.
 */
package domain.model

import java.io.Serializable

data class CloudTokenData(
  val token: String?,
  val isSentToServer: Boolean = true
) : Serializable
