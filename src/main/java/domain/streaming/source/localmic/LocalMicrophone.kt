/*
 * Captures 16-bit stereo PCM at 48000 Hz from the device microphone and feeds each chunk into an
 * AudioOutput, which also handles volume, mute and levels. openMicrophone builds the recorder
 * through MicrophoneManager, and onMicCreated installs the frame listener, starts recording and
 * posts the read loop. Only after that is the output configured. release stops the loop, the
 * output, the recorder and its effects.
 */
package domain.streaming.source.localmic

import android.media.AudioFormat
import android.os.Handler
import domain.source.AudioSource
import domain.streaming.source.audio.AudioOutput
import framework.logger.Logger

class LocalMicrophone(
    private val loggerOld: Logger,
    private val bufferSizeBytes: Int,
    private val audioOutput: AudioOutput
) : AudioSource {
    /**
     * Checked inside the frame listener, so frames read after release clears it are dropped
     * instead of reaching the output.
     */
    private var started = false
    private var microphone: Microphone? = null

    private val sampleRate = 48000
    private val channelCount = 2
    private val encoding = AudioFormat.ENCODING_PCM_16BIT

    override fun release() {
        started = false
        audioOutput.stop()
        microphone?.let { mic ->
            synchronized(mic) {
                // Clearing the volatile flag makes the while loop in Microphone.loop exit after
                // its current read on the handler thread.
                mic.recording = false
                mic.handlerThread.value.quitSafely()
                // Failures from stopping or releasing the recorder or its effects are swallowed,
                // so the log line below still runs.
                runCatching {
                    mic.recorder.setRecordPositionUpdateListener(null)
                    mic.recorder.stop()
                    mic.recorder.release()
                    mic.effects.forEach {
                        it.enabled = false
                        it.release()
                    }
                }
                mic.loggerOld.info("Microphone stopped")
            }
        }
    }

    override fun observeLevels(onLevel: (Float, Float) -> Unit, onVolume: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit {
        return audioOutput.observeLevels(onLevel, onVolume, onMuted)
    }

    override fun getVolume(): Float = audioOutput.getVolume()
    override fun setVolume(value: Float) { audioOutput.setVolume(value) }

    override fun isMuted(): Boolean = audioOutput.isMuted()
    override fun setMuted(value: Boolean) { audioOutput.setMuted(value) }

    fun onMicCreated(microphone: Microphone) {
        microphone.frameListener = { frame ->
            if (started) {
                audioOutput.sample(frame)
            }
        }
        started = true
        synchronized(microphone) {
            microphone.recorder.startRecording()
            microphone.recording = true
            microphone.loggerOld.info("Microphone started")
            Handler(microphone.handlerThread.value.looper).post(microphone::loop)
        }
    }

    fun openMicrophone() {
        try {
            val microphone = MicrophoneManager(loggerOld).createMicrophone(
                sampleRate = sampleRate,
                stereo = channelCount == 2,
                bufferSize = bufferSizeBytes,
                encoding = encoding,
            )
            onMicCreated(microphone)
            this.microphone = microphone
            audioOutput.configure(channelCount = channelCount, sampleRate = sampleRate)
        } catch (e: Exception) {
            loggerOld.error("Error: microphone creation failed: $e")
        }
    }
}
