/*
 * Bundles three callbacks: one takes a pair of ByteBuffers, one a MediaFormat, one a ByteBuffer
 * with its MediaCodec.BufferInfo.
 */
package domain.codec

import android.media.MediaCodec
import android.media.MediaFormat

import java.io.Serializable
import java.nio.ByteBuffer

data class VideoEncoderEventHandler(
  val spsPpsSet: (ByteBuffer, ByteBuffer) -> Unit,
  val videoFormatSet: (MediaFormat) -> Unit,
  val gotVideoData: (ByteBuffer, MediaCodec.BufferInfo) -> Unit
) : Serializable
