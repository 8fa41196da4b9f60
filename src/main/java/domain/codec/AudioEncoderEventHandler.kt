/*
 * Bundles two callbacks: one receives a MediaFormat, the other a ByteBuffer with its
 * MediaCodec.BufferInfo.
 */
package domain.codec

import android.media.MediaCodec
import android.media.MediaFormat

import java.io.Serializable
import java.nio.ByteBuffer

data class AudioEncoderEventHandler(
  val audioFormatSet: (MediaFormat) -> Unit,
  val gotAudioData: (ByteBuffer, MediaCodec.BufferInfo) -> Unit
) : Serializable
