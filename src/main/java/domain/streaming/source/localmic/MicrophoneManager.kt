/*
 * Builds a Microphone for a given sample rate, channel layout, buffer size and encoding, and
 * attaches echo cancellation and noise suppression where the device provides them.
 */
package domain.streaming.source.localmic

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import framework.logger.Logger

class MicrophoneManager(private val loggerOld: Logger) {
    companion object {
        private const val STEREO_CHANNEL_MAP = AudioFormat.CHANNEL_IN_STEREO
        private const val MONO_CHANNEL_MAP = AudioFormat.CHANNEL_IN_MONO
    }

    @SuppressLint("MissingPermission")
    fun createMicrophone(
        sampleRate: Int,
        stereo: Boolean,
        bufferSize: Int,
        encoding: Int
    ): Microphone {
        // Holds a channel mask, not a count: stereo=true gives CHANNEL_IN_STEREO and false gives
        // CHANNEL_IN_MONO.
        val channelCount = if (!stereo) MONO_CHANNEL_MAP else STEREO_CHANNEL_MAP
        val format = AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(sampleRate)
            .setChannelMask(channelCount)
            .build()
        // The same bufferSize sets both the AudioRecord's internal buffer and the Microphone's
        // read buffer. Builder failures propagate to the caller, and LocalMicrophone catches them.
        val record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .build()

        val mic = Microphone(
            loggerOld = loggerOld,
            recorder = record,
            bufferSize = bufferSize,
            AcousticEchoCanceler::create,
            NoiseSuppressor::create,
        )
        loggerOld.info("Microphone created: ${sampleRate}hz ${if (stereo) "Stereo" else "Mono"}")
        return mic
    }
}
