/*
 * Presents a camera on a remote device as a local camera and audio source. Camera settings are
 * kept locally and sent to encoderConfig only while initialized is true. This lets setInitialState
 * and camera switches update state without echoing it back. Video arrives as H.264 parameter sets
 * and is decoded by VideoDecoder2 onto the renderer's input surface. Remote audio goes through an
 * AudioEncoder whose output feeds audioOutput.
 */
package domain.streaming.source.remotecamera

import android.content.Context
import android.opengl.EGLContext
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import domain.source.AudioSource
import domain.source.CameraSource
import domain.streaming.VideoBitrateQuality
import domain.streaming.source.audio.AudioOutput
import domain.streaming.source.remotecamera.codec.AVFrame
import domain.streaming.source.remotecamera.network.model.RemoteMessage
import rendering.SourceDrawContext
import framework.logger.Logger
import domain.streaming.source.remotecamera.codec.AudioEncoder
import domain.streaming.source.remotecamera.codec.VideoDecoder2
import network.CameraConfig
import rendering.SurfaceRenderer
import java.nio.ByteBuffer

class RemoteCameraSource(
    private val context: Context,
    initialDescriptor: RemoteCameraSourceDescriptor,
    private val width: Int,
    private val height: Int,
    private val encoderConfig: CameraConfig,
    private val audioOutput: AudioOutput,
    private val loggerOld: Logger,
    val sourceId: String,
) : CameraSource, AudioSource {
    class LoggerHolder(val loggerOld: Logger)

    val loggerHolder = LoggerHolder(loggerOld)
    var lastFrameTime: Long? = null
    var onEvent: ((Long, String) -> Unit)? = null

    override val id: String get() = sourceId

    /**
     * Replaces the listener list rather than mutating it, and the returned lambda removes one
     * occurrence of the function. Listeners are invoked only at the end of setInitialState.
     */
    override fun observeSettingsChange(function: () -> Unit): () -> Unit {
        settingsListeners = settingsListeners + function
        return {
            settingsListeners = settingsListeners - function
        }
    }

    var onBitrateChanged: ((VideoBitrateQuality) -> Unit)? = null
    var onZoomChanged: ((Float) -> Unit)? = null

    /** Gets the external device's free bytes and the recording time they hold. */
    var onStorageSpace: ((Long, String) -> Unit)? = null

    /**
     * Built from initialDescriptor because descriptor is declared further down and is not yet set
     * here. first() throws when the descriptor lists no cameras.
     */
    override var selectedCamera: CameraSource.CameraInfo =
        initialDescriptor.cameras.map { camera ->
            CameraSource.CameraInfo(
                cameraId = camera.id,
                facing = camera.facing,
                name = camera.name
            )
        }.first()
        set(value) {
            if (initialized) encoderConfig.selectCamera(value.cameraId)
            val resetSettings = {
                setTorchEnabled(false)
                setAutoFocusEnabled(true)
                whiteBalance = CameraSource.WhiteBalanceMode.Auto
                zoom = 1f
            }
            // Dropping initialized while resetting keeps the torch, focus, white balance and zoom
            // changes local. Afterwards initialized is true even if it was false before the
            // assignment.
            initialized = false
            resetSettings()
            initialized = true
            field = value
        }
    var decoder: VideoDecoder2? = null
    private var surface: Surface? = null
    override var renderer: SourceDrawContext? = null
    var descriptor: RemoteCameraSourceDescriptor = initialDescriptor
    /**
     * Starts false, so no setter talks to encoderConfig until setInitialState or a camera switch
     * has run.
     */
    private var initialized = false
    var paused = false

    private var autoFocus = true
    private var zoomLevel = 1f
    override var zoomRange: Pair<Float, Float> = Pair(1f, 1f)

    private var settingsListeners: List<() -> Unit> = listOf()
    override var whiteBalance: CameraSource.WhiteBalanceMode = CameraSource.WhiteBalanceMode.Auto
        set(value) {
            field = value
            if (initialized) {
                encoderConfig.setWhiteBalance(value.getWireFormat())
            }
        }

    override fun getVolume(): Float = audioOutput.getVolume()

    override fun setVolume(value: Float) {
        audioOutput.setVolume(value)
    }

    override fun isMuted(): Boolean = audioOutput.isMuted()

    override fun setMuted(value: Boolean) {
        audioOutput.setMuted(value)
    }

    override var zoom: Float
        get() = zoomLevel
        set(value) {
            zoomLevel = value
            if (initialized) {
                encoderConfig.setZoom(value)
            }
        }

    override val isTorchSupported: Boolean get() = torchOn
    override val isAutoFocusSupported: Boolean get() = autoFocus

    override val isLive: Boolean get() = available

    override val availableCameras: List<CameraSource.CameraInfo> get() = cameras

    override val supportedWhiteBalanceModes: List<CameraSource.WhiteBalanceMode> get() = CameraSource.WhiteBalanceMode.values().toList()

    override fun setTorchEnabled(enabled: Boolean) {
        torchOn = enabled
        if (initialized) {
            encoderConfig.setTorch(enabled)
        }
    }

    /**
     * Throws if descriptor.projectInfo is null. The renderer takes the remote frame size and
     * rotation as input and draws at this source's width and height. Its input surface must be
     * stored before startDecoder runs, because the decoder draws onto it.
     */
    override fun createRenderer(eglContext: EGLContext): SourceDrawContext {
        val renderer =
            SurfaceRenderer(
                context = context,
                eglContext = eglContext,
                inputWidth = descriptor.projectInfo!!.width,
                inputHeight = descriptor.projectInfo!!.height,
                rotation = descriptor.projectInfo!!.rotation,
                outputWidth = width,
                outputHeight = height,
            )
        surface = renderer.inputSurface
        startDecoder()
        this.renderer = renderer
        return renderer
    }

    /**
     * A snapshot of the descriptor's cameras taken at construction. Later descriptor replacements
     * do not change it.
     */
    private val cameras =
        descriptor.cameras.map { camera ->
            CameraSource.CameraInfo(
                cameraId = camera.id,
                facing = camera.facing,
                name = camera.name
            )
        }
    private var available: Boolean = true

    override fun setAutoFocusEnabled(enabled: Boolean) {
        autoFocus = enabled
        if (initialized) {
            encoderConfig.setAutoFocus(enabled)
        }
    }

    /**
     * Applies the remote's reported state with initialized false, so none of it is sent back. It
     * then turns forwarding on and notifies the settings listeners. The camera changes only when
     * selectedCamera matches a known id; an unknown id keeps the current camera.
     */
    fun setInitialState(
        zoomRange: Pair<Float, Float>,
        zoomLevel: Float,
        whiteBalanceMode: CameraSource.WhiteBalanceMode,
        autoFocusEnabled: Boolean,
        torchOn: Boolean,
        selectedCamera: String,
    ) {
        val initCall = {
            this@RemoteCameraSource.zoomRange = zoomRange
            zoom = zoomLevel
            whiteBalance = whiteBalanceMode
            setAutoFocusEnabled(autoFocusEnabled)
            setTorchEnabled(torchOn)
            cameras.firstOrNull { it.cameraId == selectedCamera }?.also { cameraInfo ->
                this@RemoteCameraSource.selectedCamera = cameraInfo
            }
        }
        initialized = false
        initCall()
        initialized = true

        settingsListeners.forEach { listener ->
            listener()
        }
    }

    override fun observeLevels(onLevel: (Float, Float) -> Unit, onVolume: (Float) -> Unit, onMuted: (Boolean) -> Unit): () -> Unit {
        return audioOutput.observeLevels(onLevel, onVolume, onMuted)
    }

    var audioEncoder: AudioEncoder? = null

    /**
     * Tears down the previous encoder and output before reconfiguring for the new channel count
     * and sample rate. The output is left muted, so audio stays silent until setMuted(false) is
     * called.
     */
    fun onAudioFormatChanged(format: RemoteMessage.RemoteAudioFormat) {
        audioEncoder?.stop()
        audioOutput.stop()

        audioOutput.configure(
            channelCount = format.channelCount,
            sampleRate = format.sampleRate,
        )

        audioOutput.setMuted(true)

        audioEncoder =
            AudioEncoder(
                logger = loggerOld,
                audioFormat = format.format,
                sampleRate = format.sampleRate,
                channelCount = format.channelCount,
                observer = { audioFrame ->
                    audioOutput.sample(audioFrame)
                },
            )
    }

    /**
     * Posts to the main looper, so onBitrateChanged runs on the main thread whatever thread
     * reports the change.
     */
    fun setBitrateQuality(bitrateQuality: VideoBitrateQuality) {
        Handler(Looper.getMainLooper()).post {
            onBitrateChanged?.invoke(bitrateQuality)
        }
    }

    /**
     * Stores the SPS and keeps any PPS already held, or creates a StreamInfo with a null PPS. The
     * payload cast throws if the payload is not a ByteBuffer. startDecoder returns early once a
     * decoder exists, so a later SPS does not rebuild it.
     */
    fun onSpsReceived(frame: AVFrame) {
        descriptor =
            RemoteCameraSourceDescriptor.copyWithStreamInfo(descriptor,
                descriptor.streamInfo?.copy(sps = frame.payload as ByteBuffer)
                    ?: RemoteCameraSourceDescriptor.StreamInfo(sps = frame.payload as ByteBuffer, pps = null),
            )
        startDecoder()
    }

    /**
     * Same as onSpsReceived, but for the PPS, keeping any SPS already received.
     */
    fun onPpsReceived(frame: AVFrame) {
        descriptor =
            RemoteCameraSourceDescriptor.copyWithStreamInfo(descriptor,
                descriptor.streamInfo?.copy(pps = frame.payload as ByteBuffer)
                    ?: RemoteCameraSourceDescriptor.StreamInfo(sps = null, pps = frame.payload as ByteBuffer),
            )
        startDecoder()
    }

    /**
     * Prefixes the H.264 Annex B start code 00 00 00 01. For a buffer with limit 10, the result
     * holds 14 bytes. The rewound duplicate copies bytes 0 up to the limit without moving the
     * caller's position, and the result is rewound so reading starts at the prefix.
     */
    fun withStartCode(buffer: ByteBuffer): ByteBuffer {
        val result = ByteBuffer.allocate(buffer.limit() + 4)
        // Compose start code
        result.put(0)
        result.put(0)
        result.put(0)
        result.put(1)
        val source = buffer.duplicate()
        source.rewind()
        result.put(source)
        result.rewind()
        return result
    }

    /**
     * Nulls decoder and audioEncoder, so a later startDecoder or onAudioFormatChanged builds fresh
     * ones.
     */
    override fun release() {
        decoder?.release()
        decoder = null
        audioEncoder?.stop()
        audioEncoder = null
        audioOutput.stop()
        surface = null
        onEvent = null
        onBitrateChanged = null
        onZoomChanged = null
    }

    /**
     * Does nothing when a decoder already exists, or when the frame size, SPS, PPS or surface is
     * still missing. Because of this, createRenderer, onSpsReceived and onPpsReceived can each
     * call it, and whichever supplies the last piece starts decoding.
     */
    fun startDecoder() {
        val rawDecoder = decoder
        if (rawDecoder != null) {
            return
        }
        val width = descriptor.projectInfo?.width ?: return
        val height = descriptor.projectInfo?.height ?: return
        val sps = descriptor.streamInfo?.sps ?: return
        val pps = descriptor.streamInfo?.pps ?: return
        val surface = surface ?: return
        val newDecoder = VideoDecoder2()
        newDecoder.setSurface(surface)
        val newSps = withStartCode(sps)
        val newPps = withStartCode(pps)

        newDecoder.init(width, height, newSps, newPps)

        // prepare's result only decides whether start is called. The decoder is stored either way,
        // so later startDecoder calls return at the first check.
        if (!newDecoder.prepare()) {
            Log.e("RawH264Decoder", "Not initialized")
        } else {
            newDecoder.start()
        }

        decoder = newDecoder
    }

    /**
     * False until setTorchEnabled or setInitialState changes it. isTorchSupported reports this
     * value.
     */
    private var torchOn = false
}
