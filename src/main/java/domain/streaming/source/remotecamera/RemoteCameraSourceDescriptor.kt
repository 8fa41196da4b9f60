/*
 * Holds one remote camera source as a serializable value, with a helper that derives a copy
 * carrying new stream details.
 */
package domain.streaming.source.remotecamera

import domain.model.SourceInfo
import domain.source.CameraSource
import java.io.Serializable
import java.nio.ByteBuffer

data class RemoteCameraSourceDescriptor(
    val id: Int,
    var state: State,
    var sourceInfo: SourceInfo.RemoteCamera?,
    var projectInfo: ProjectInfo?,
    var streamInfo: StreamInfo?,
    var batteryLevel: Float,
    var cameras: List<CameraDeviceDescriptor>) : Serializable {

    enum class State {
        UNKNOWN,
        AUTHENTICATED
    }

    /**
     * Width, height and rotation default to 0 when not given.
     */
    data class ProjectInfo(
        var width: Int = 0,
        var height: Int = 0,
        var rotation: Int = 0
    ) : Serializable

    data class CameraDeviceDescriptor(
        val id: String,
        val facing: CameraSource.CameraFacing,
        val name: String
    ) : Serializable

    data class StreamInfo(
        val sps: ByteBuffer?,
        val pps: ByteBuffer?
    ) : Serializable

    companion object {
        /**
         * Uses the data-class copy, so the argument stays unchanged and the result shares every
         * other field with it, including the cameras list; passing null clears the stream details.
         */
        fun copyWithStreamInfo(descriptor: RemoteCameraSourceDescriptor, info: StreamInfo?): RemoteCameraSourceDescriptor {
            return descriptor.copy(streamInfo = info)
        }
    }
}
