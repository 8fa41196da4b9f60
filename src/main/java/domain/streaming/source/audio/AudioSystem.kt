/*
 * Builds the audio graph. A master-mix output feeds AudioMixer2, which sends to both local playout
 * and the RTMP sink. A MultiSourceMixer is started at construction and delivers into that master
 * mix. A local microphone is built, registered with the mixer and opened only on first access of
 * localMicrophone.
 */
package domain.streaming.source.audio

import android.media.AudioFormat
import android.media.AudioRecord
import domain.streaming.AudioMixer2
import domain.streaming.source.localmic.LocalMicrophone
import framework.logger.Logger

class AudioSystem(rtmpAudioSink: RtmpAudioSink, loggerOld: Logger) {
    val playoutSink: PlayoutAudioSink
    val masterMix: MixerCallback
    val mixer: MultiSourceMixer
    val localMicrophone: Lazy<LocalMicrophone>
    private val logger: Logger

    init {
        this.playoutSink = PlayoutAudioSink()

        // The playout sink is listed before the RTMP sink, and both get the same master mix.
        val currentMixer = AudioMixer2(listOf(playoutSink, rtmpAudioSink))
        this.masterMix = MixerCallback(output = AudioHelperImpl(currentMixer, "master-mix"))

        this.logger = loggerOld

        this.mixer = MultiSourceMixer(
            callback = this.masterMix,
            loggerOld
        ).apply {
            mixerHandler.start()
        }

        // Nothing touches the microphone until localMicrophone.value is read. Its buffer size is
        // the platform minimum for 48 kHz stereo 16-bit capture.
        this.localMicrophone = lazy {
            LocalMicrophone(
                logger,
                AudioRecord.getMinBufferSize(
                    48000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
                ),
                AudioHelperImpl(mixer, "local-mic")
            ).apply {
                openMicrophone()
            }
        }
    }


}
