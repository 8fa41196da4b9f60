/*
 * Holds the description of one audio input as a value that Gson and Java serialization can both
 * handle. All three fields keep their fixed defaults unless deserialization writes them, so every
 * directly built instance equals every other one.
 */
package domain.streaming.source.remotecamera.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AudioSourceDescriptor : Serializable {
  @SerializedName("id") private val id: Int = 0
  @SerializedName("uniqueDeviceId") private val uniqueDeviceId: String = "microphone-0"
  @SerializedName("name") private val name: String = "microphone"

  override fun toString() =
      "AudioSourceDescriptor(id=$id, uniqueDeviceId=$uniqueDeviceId, " +
          "name=$name)"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AudioSourceDescriptor) return false
    if (id != other.id) return false
    if (uniqueDeviceId != other.uniqueDeviceId) return false
    if (name != other.name) return false

    return true
  }

  override fun hashCode(): Int {
    // The hash starts from id and folds in the same fields that equals compares, using the usual
    // 31 multiplier.
    var result = id
    result = 31 * result + uniqueDeviceId.hashCode()
    result = 31 * result + name.hashCode()
    return result
  }
}
