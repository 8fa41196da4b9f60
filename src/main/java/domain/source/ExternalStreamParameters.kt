/*
 * Holds an external stream's orientation, size, bitrate, protocol version, frame rate and
 * key-frame interval, and is Serializable so it can be passed as one value.
 */
package domain.source

import domain.model.ProjectInfo
import java.io.Serializable

data class ExternalStreamParameters(
    val videoOrientation: ProjectInfo.Orientation,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoBitrate: Int,
    val protocolVersion: Int,
    val fps: Int = 30,
    private val iFrameInterval: Int = 1
) : Serializable
