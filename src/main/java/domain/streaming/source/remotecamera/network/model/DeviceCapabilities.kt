/*
 * Builds the lists of video and audio inputs that a device reports, for Gson or Java
 * serialization. refreshSources asks the Android CameraManager for each camera id and classifies
 * the camera by lens facing and 35mm-equivalent focal length. Running per-kind counters number
 * repeated kinds, and each camera becomes a VideoSourceDescriptor that keeps its position in the
 * id list. The method then offers one default microphone, but only when RECORD_AUDIO is granted.
 * Both lists stay empty until refreshSources runs, and each call replaces them.
 */
package domain.streaming.source.remotecamera.network.model

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class DeviceCapabilities : Serializable {

  /**
   * The getter's JVM name is fixed as getVideoSources, and the private setter means only
   * refreshSources can replace the list.
   */
  @get:JvmName("getVideoSources")
  @SerializedName("videoSources")
  var videoSources: List<VideoSourceDescriptor> = listOf()
    private set

  @SerializedName("audioSources") private var audioSources: List<AudioSourceDescriptor> = listOf()

  fun refreshSources(context: Context) {
    // The list is cleared first, so a missing CameraManager or a CameraAccessException leaves it
    // empty rather than holding the previous result.
    videoSources = listOf()

    (context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)?.let {
        cameraManager ->
      try {
        // Detect camera facings, types, etc.
        var backMultiCount = 0
        var backCount = 0
        var frontCount = 0
        var externalCount = 0
        var ultraWideCount = 0
        var wideCount = 0
        var telephotoCount = 0
        videoSources =
            cameraManager.cameraIdList
                .withIndex()
                .map {
                  // This call can throw CameraAccessException, which abandons the whole map and is
                  // caught below.
                  val cameraCharacteristics = cameraManager.getCameraCharacteristics(it.value)

                  val cameraFacing: VideoSourceDescriptor.CameraFacing =
                      when (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ?: -1) {
                        CameraCharacteristics.LENS_FACING_BACK ->
                            VideoSourceDescriptor.CameraFacing.BACK
                        CameraCharacteristics.LENS_FACING_FRONT ->
                            VideoSourceDescriptor.CameraFacing.FRONT
                        CameraCharacteristics.LENS_FACING_EXTERNAL ->
                            VideoSourceDescriptor.CameraFacing.EXTERNAL
                        else -> VideoSourceDescriptor.CameraFacing.UNSPECIFIED
                      }

                  // The first listed focal length is scaled by 36 over the sensor width in mm. For
                  // example, 4.0 mm on a 6.0 mm wide sensor gives 24.0, which is named wide. A
                  // missing or empty focal-length list, or a missing sensor size, gives 0.0.
                  val focalLength35mm: Double =
                      cameraCharacteristics
                          .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                          ?.let { focalLengths -> if (focalLengths.isEmpty()) null else focalLengths[0] }
                          ?.let { focalLength ->
                            cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                                ?.let { physicalSensorSize ->
                                  focalLength * 36.0 / physicalSensorSize.width
                                }
                                ?: 0.0
                          } ?: 0.0

                  // physicalCameraIds exists only from API 29. Before that, every camera counts as
                  // single, and from then on a camera with more than one physical id counts as
                  // multi.
                  val isMultiCamera =
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cameraCharacteristics.physicalCameraIds.size > 1
                      } else {
                        false
                      }

                  val defaultCameraName: String =
                      when (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ?: -1) {
                        // Back cameras are tested in this order: multi, focal length 0.0, under 23
                        // ultra wide, under 35 wide, over 60 telephoto. Values from 35 to 60 fall
                        // back to plain back.
                        CameraCharacteristics.LENS_FACING_BACK ->
                            if (isMultiCamera) {
                              ++backMultiCount
                              // The first camera of a kind gets the bare name, and later ones get
                              // the count appended, so a second ultra-wide camera becomes "Back
                              // Ultra Wide Camera 2".
                              if (backMultiCount == 1) {
                                "Back Multi Camera"
                              } else {
                                "Back Multi Camera $backMultiCount"
                              }
                            } else if (focalLength35mm == 0.0) {
                              ++backCount
                              if (backCount == 1) {
                                "Back Camera"
                              } else {
                                "Back Camera $backCount"
                              }
                            } else if (focalLength35mm < 23.0) {
                              ++ultraWideCount
                              if (ultraWideCount == 1) {
                                "Back Ultra Wide Camera"
                              } else {
                                "Back Ultra Wide Camera $ultraWideCount"
                              }
                            } else if (focalLength35mm < 35.0) {
                              ++wideCount
                              if (wideCount == 1) {
                                "Back Wide Camera"
                              } else {
                                "Back Wide Camera $wideCount"
                              }
                            } else if (focalLength35mm > 60.0) {
                              ++telephotoCount
                              if (telephotoCount == 1) {
                                "Back Telephoto Camera"
                              } else {
                                "Back Telephoto Camera $telephotoCount"
                              }
                            } else {
                              ++backCount
                              if (backCount == 1) {
                                "Back Camera"
                              } else {
                                "Back Camera $backCount"
                              }
                            }
                        CameraCharacteristics.LENS_FACING_FRONT -> {
                          ++frontCount
                          if (frontCount == 1) {
                            "Front Camera"
                          } else {
                            "Front Camera $frontCount"
                          }
                        }
                        CameraCharacteristics.LENS_FACING_EXTERNAL -> {
                          ++externalCount
                          if (externalCount == 1) {
                            "External Camera"
                          } else {
                            "External Camera $externalCount"
                          }
                        }
                        else -> "Unknown Camera"
                      }
                  // it.index is the position in cameraIdList, and it.value is the camera id
                  // string.
                  VideoSourceDescriptor(it.index, it.value, defaultCameraName, cameraFacing)
                }
      } catch (e: CameraAccessException) {
        // The error is only printed, and videoSources keeps the empty list set above.
        e.printStackTrace()
      }
    }

    audioSources =
        if ((context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED)) {
          listOf(AudioSourceDescriptor())
        } else {
          listOf()
        }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DeviceCapabilities) return false
    // The lists are compared element by element through each descriptor's equals, so order
    // matters.
    if (videoSources != other.videoSources) return false
    if (audioSources != other.audioSources) return false

    return true
  }

  override fun hashCode(): Int {
    var result = videoSources.hashCode()
    result = 31 * result + audioSources.hashCode()
    return result
  }

  override fun toString(): String =
      "DeviceCapabilities(videoSources=$videoSources, audioSources=$audioSources)"
}
