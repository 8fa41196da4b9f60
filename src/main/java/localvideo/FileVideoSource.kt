/*
 * Plays a local video from a Uri as both a video and an audio source. startDecoding prepares a
 * VideoDecoder, builds a SurfaceRenderer sized to the rotation-corrected frame, decodes on its own
 * thread and configures the AudioOutput from the track's audio info. Pause, resume and looping act
 * on the current decoder, while volume, audio enablement and progress and level observation go
 * straight to the AudioOutput.
 */
package localvideo

import callbacks.ActionSource
import callbacks.BinaryAction
import callbacks.Callback1
import android.content.Context
import android.net.Uri
import android.opengl.EGLContext
import android.os.Handler
import android.os.Looper
import android.util.Log
import domain.source.AudioSource
import domain.source.VideoSource
import domain.streaming.codec.VideoDecoder
import domain.streaming.source.audio.AudioOutput
import framework.datamodel.event.DataModels
import framework.logger.Logger
import rendering.SourceDrawContext
import media.Frame
import rendering.SurfaceRenderer

class FileVideoSource(
    val uri: Uri,
    val context: Context,
    val maxWidth: Int,
    val maxHeight: Int,
    val audioSource: AudioOutput,
    val loggerOld: Logger,
    var sourceId: String
) : AudioSource, VideoSource, VideoDecoder.FrameListener {
    /**
     * Renderer from the last successful startDecoding, null before that; getOutput returns it.
     */
    private var output: SourceDrawContext? = null

    /**
     * Replaced by each successful startDecoding and cleared by release; while it is null, the safe
     * calls skip it.
     */
    var decoder: VideoDecoder? = null;
    /**
     * Thread running the decoder's decode loop; release interrupts it.
     */
    private var decodeThread: Thread? = null

    private var debugEnabled = false;
    /**
     * Last muted value passed to the audio output; isMuted reports it and setMuted compares
     * against it.
     */
    private var muted: Boolean = false
    val playing: DataModels.Value<Boolean> = DataModels.Value(false)

    /** Set once the decoder was started, so selecting the source again does not restart it. */
    val isStarted: DataModels.Value<Boolean> = DataModels.Value(false)

    override fun pause() {
        decoder?.run {
            // Only a decoder with a video codec is marked finished; the playing flag is cleared
            // either way.
            if (videoCodec != null) {
                finished = true
            }
        }
        playing.setValue(false)
    }

    override fun setMuted(muted: Boolean) {
        // No-op when unchanged; otherwise the audio output takes the new muted value.
        if(muted != this.muted) {
            this.muted = muted
            audioSource.setMuted(this.muted)
        }
    }

    override fun release() {
        // The decoder is released and dropped before its thread is interrupted, then the audio
        // output is released.
        decoder?.release()
        decoder = null
        decodeThread?.interrupt()
        audioSource.release()
        loggerOld.warn("Local video source released.")
    }

    override fun startDecoding(context: EGLContext): SourceDrawContext? {
        // Any decoder from an earlier call is released before a new one is prepared.
        decoder?.release()
        val decoder = VideoDecoder(this, loggerOld)
        try {
            decoder.prepare(this.context, uri)
        } catch (e: Exception) {
            // A failed prepare returns null and leaves the renderer, decode thread and output
            // untouched.
            return null
        }
        var videoWidth = decoder.mediaInfo.videoFormat().width()
        var videoHeight = decoder.mediaInfo.videoFormat().height()

        // rotated video: swap width and height
        when (decoder.mediaInfo.videoFormat().rotation()) {
            90, 270 -> {
                val tmp = videoWidth
                videoWidth = videoHeight
                videoHeight = tmp
            }
        }
        val renderer = SurfaceRenderer(
            this.context, context, videoWidth, videoHeight,
            0,
            this.maxWidth, this.maxHeight
        )
        decoder.outputSurface = renderer.surface
        decoder.looping = this.muted;

        // Decoding starts on its own thread before the audio is configured and before the fields
        // below are set.
        decodeThread = Thread { decoder.decode() }
        decodeThread!!.start()
        val audioInfo = decoder.getAudioInfo()
        // The audio output is configured only when the media provides audio info.
        if (audioInfo != null) {
            audioSource.configure(audioInfo.sampleRate(), audioInfo.channelCount())
        }
        this.decoder = decoder
        output = renderer;
        return renderer;
    }

    override fun setLoop(loop: Boolean) {
        decoder?.looping = loop
    }

    /**
     * Reports true while no decoder exists.
     */
    override fun isLooping(): Boolean = decoder?.looping ?: true

    override fun playState(): DataModels.Value<Boolean> = playing

    override fun resume() {
        decoder?.start2()
        playing.setValue(true)
    }

    override fun onFrameDecoded(frame: Frame) {
        // Frames reach the audio output only while debugEnabled is set.
        if (debugEnabled) {
            audioSource.onVideoFrame(frame)
        }
    }

    override fun onError(exception: Exception) {
        loggerOld.errorMessage("Video source error: ${Log.getStackTraceString(exception)}")
        mainHandler.post(Runnable {
        })
    }


    override fun onEndOfStream() {
        loggerOld.warn("Video ended.")
        mainHandler.post(Runnable {
        })
        audioSource.onVideoEnded()
    }

    override fun setVolume(volume: Float) {
        audioSource.setVolume(volume)
    }

    override fun setAudioEnabled(enabled: Boolean) {
        audioSource.setAudioEnabled(enabled)
    }

    override fun isAudioEnabled(): Boolean {
        return audioSource.isAudioEnabled()
    }

    override val id: String get() {
        return sourceId
    }

    override fun observeProgress(
        onProgress: BinaryAction<Float, Float, Unit>,
        onStart: Callback1<Float, Unit>,
        onStop: Callback1<Boolean, Unit>
    ): ActionSource<Unit?> {
        return audioSource.observeProgress(onProgress, onStart, onStop)
    }

    override fun observe(
        onLevel: (Float, Float) -> Unit,
        onVolume: (Float) -> Unit,
        onMuted: (Boolean) -> Unit
    ): () -> Unit = audioSource.observeLevels(onLevel, onVolume, onMuted)

    override fun getVolume(): Float {
        return audioSource.getVolume()
    }

    override fun isMuted(): Boolean {
       return muted;
    }

    override fun getOutput(): SourceDrawContext? {
       return output;
    }

    private val mainHandler = Handler(Looper.getMainLooper())
}
