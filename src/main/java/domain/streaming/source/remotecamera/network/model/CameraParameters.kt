/*
 * Holds a camera's torch, focus, white-balance and zoom state, along with the active camera id, as
 * an immutable value that Gson and Java serialization can both handle. Equality checks every field
 * and uses Float.compareTo for the three zoom values. The hash mixes the same fields in the same
 * order, so equal instances hash alike.
 */
package domain.streaming.source.remotecamera.network.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CameraParameters(
    @SerializedName("torch") val torchOn: Boolean,
    @SerializedName("autoFocus") val autoFocus: Boolean,
    @SerializedName("whiteBalance") val whiteBalance: String,
    @SerializedName("zoomFactorMin") val zoomFactorMin: Float,
    @SerializedName("zoomFactorMax") val zoomFactorMax: Float,
    @SerializedName("zoomFactor") val zoomFactor: Float,
    @SerializedName("currentCameraDeviceId") val currentCameraDeviceId: String) :
    Serializable {
  override fun toString(): String =
      "CameraParameters(torchOn=$torchOn, autoFocus=$autoFocus, " +
          "whiteBalance=$whiteBalance, zoomFactorMin=$zoomFactorMin, " +
          "zoomFactorMax=$zoomFactorMax, zoomFactor=$zoomFactor, " +
          "currentCameraDeviceId=$currentCameraDeviceId)"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CameraParameters) return false

    if (torchOn != other.torchOn) return false
    if (autoFocus != other.autoFocus) return false
    if (whiteBalance != other.whiteBalance) return false
    // compareTo is used instead of != so that NaN equals NaN and 0.0f differs from -0.0f. This
    // matches Float.hashCode below, which hashes the raw bits and gives those two zeros different
    // hashes.
    if (zoomFactorMin.compareTo(other.zoomFactorMin) != 0) return false
    if (zoomFactorMax.compareTo(other.zoomFactorMax) != 0) return false
    if (zoomFactor.compareTo(other.zoomFactor) != 0) return false
    if (currentCameraDeviceId != other.currentCameraDeviceId) return false

    return true
  }

  override fun hashCode(): Int {
    // Each Boolean adds 1 or 0 before the next step that multiplies by 31.
    var result = if (torchOn) 1 else 0
    result = 31 * result + (if (autoFocus) 1 else 0)
    result = 31 * result + whiteBalance.hashCode()
    result = 31 * result + zoomFactorMin.hashCode()
    result = 31 * result + zoomFactorMax.hashCode()
    result = 31 * result + zoomFactor.hashCode()
    result = 31 * result + currentCameraDeviceId.hashCode()
    return result
  }
}
