/*
 * Holds a client id, name, battery level and DeviceCapabilities as a value that Gson and Java
 * serialization can both handle. Equality and hash cover all four fields and delegate the nested
 * source lists to DeviceCapabilities.
 */
package domain.streaming.source.remotecamera.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class HandshakeParameters(
    @SerializedName("clientId") val clientId: String,
    @SerializedName("clientName") val clientName: String,
    @SerializedName("batteryLevel") val batteryLevel: Float,
    @SerializedName("capabilities") val capabilities: DeviceCapabilities) :
    Serializable {

  override fun hashCode(): Int {
    var result = clientId.hashCode()
    result = 31 * result + clientName.hashCode()
    result = 31 * result + batteryLevel.hashCode()
    // DeviceCapabilities is mutable, so calling refreshSources on it changes this object's hash.
    result = 31 * result + capabilities.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is HandshakeParameters) return false

    if (clientId != other.clientId) return false
    if (clientName != other.clientName) return false
    // compareTo keeps NaN equal to itself and separates 0.0f from -0.0f, which agrees with the
    // Float hash.
    if (batteryLevel.compareTo(other.batteryLevel) != 0) return false
    if (capabilities != other.capabilities) return false

    return true
  }

  override fun toString(): String =
      "HandshakeParameters(clientId=$clientId, clientName=$clientName, " +
          "batteryLevel=$batteryLevel, capabilities=$capabilities)"
}
