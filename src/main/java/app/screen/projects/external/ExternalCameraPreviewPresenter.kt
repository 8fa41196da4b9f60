/*
 * Drives the preview screen used when this device serves as an external camera. Once the
 * permission toggles report back, it starts the remote stream, picks an audio source, builds the
 * local camera and feeds it into the render session. Remote events come in through one event
 * handler. Status events are posted to the main looper, where they update the transmitting, live
 * and networkError flags and recompute the four status views. Camera-control events act on
 * cameraSource directly and do nothing until it exists. onCleared undoes the setup.
 */
package app.screen.projects.external

import android.content.Context
import android.content.res.Configuration
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.interactor.AppInteractor
import app.screen.NavigationTarget
import app.reactive.MutableValue
import ui.LabelledControl
import ui.VisibleControl
import domain.source.AudioSource
import domain.source.CameraSource
import domain.source.ExternalCameraEventHandler
import domain.source.ExternalStreamParameters
import domain.source.NoOpAudioSource
import domain.source.Source
import domain.streaming.AudioMixer2
import domain.streaming.VideoBitrateQuality
import domain.streaming.source.audio.AudioHelperImpl
import domain.streaming.source.audio.MixerInput
import domain.streaming.source.localcamera.LocalCameraSource
import domain.streaming.source.localmic.LocalMicrophone
import framework.viewmodel.adapter.activity.PermissionAdapter
import rendering.RendererContract
import app.ui.base.BasePresenter

internal class ExternalCameraPreviewPresenter(
    private val interactor: AppInteractor,
    private val streamParameters: ExternalStreamParameters,
    audioPermission: LabelledControl,
    cameraPermission: LabelledControl,
    private val streamingView: VisibleControl,
    private val standbyView: VisibleControl,
    private val liveView: VisibleControl,
    private val idleView: VisibleControl,
    private val cameraSourceState: MutableValue<Source?>,
    private val onClosed: () -> Unit,
    private val streamSession: RendererContract,
    private val onBitrateChanged: (Int, VideoBitrateQuality, Boolean) -> Unit,
): BasePresenter() {

    /**
     * Null until camera permission is granted. Until then, remote camera-control events are
     * ignored and onCleared has no camera to release.
     */
    private var cameraSource: LocalCameraSource? = null
    private var audioSource: AudioSource? = null
    /**
     * Together with live and networkError, these flags are written only inside mainHandler posts,
     * so updateViewVisibility always reads them on the main looper.
     */
    private var transmitting = false
    private var live = false
    /**
     * Remote callbacks post through this handler so that flag writes and view changes happen on
     * the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var networkError: Boolean = false

    /**
     * The camera listener is registered only when the audio listener fires, so camera setup always
     * sees the audioGranted value from that audio callback.
     */
    init {
        (audioPermission as PermissionAdapter).setToggleListener { audioGranted ->
            cameraPermission.setToggleListener { cameraGranted ->
                if (cameraGranted) {
                    val remoteClient = interactor.services.remoteClient
                    // One minimum buffer size, for 48 kHz stereo 16-bit PCM, is shared by the
                    // remote stream and the local microphone.
                    val bufferSizeInBytes = AudioRecord.getMinBufferSize(
                        48000,
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT)
                    // videoBitrate is scaled by 1024 before the call, so 4000 becomes 4,096,000.
                    val success = remoteClient.startStream(
                        streamParameters.videoWidth,
                        streamParameters.videoHeight,
                        streamParameters.fps,
                        streamParameters.videoBitrate * 1024,
                        streamParameters.videoOrientation,
                        bufferSizeInBytes)
                    // Rendering starts only if the stream started and the client exposes a
                    // surface. Otherwise setup still goes on, but the session gets no surface
                    // here.
                    if (success) {
                        remoteClient.surface?.let { surface ->
                            streamSession.setSurface(surface)
                            remoteClient.startRendering()
                        }
                    }
                    // Without audio permission, the camera still gets an audio source, a no-op
                    // one.
                    val selectedAudioSource: AudioSource = if (audioGranted) {
                        val outputList = mutableListOf<MixerInput>()
                        // The mixer receives the remote client's audio output if there is one. If
                        // not, its input list is empty.
                        remoteClient.audioOutput?.let {
                            outputList.add(
                                MixerInput(it))
                        }
                        val mixer = AudioMixer2(outputList)
                        val localMic = AudioHelperImpl(mixer, "local-mic")
                        LocalMicrophone(
                            interactor.logger,
                            bufferSizeInBytes,
                            localMic).apply { openMicrophone() }
                    } else {
                        NoOpAudioSource
                    }
                    // Kept so that onCleared can release whichever source was chosen.
                    audioSource = selectedAudioSource
                    // The handler takes its callbacks by position, so they must stay in this
                    // order: disconnected, transmit started and stopped, record started and
                    // stopped, live set, auto focus, flash, white balance, zoom, camera selection,
                    // bitrate.
                    remoteClient.setEventHandler(
                        ExternalCameraEventHandler(
                            // disconnected
                            { mainHandler.post {
                                // A disconnect clears both transmitting and live, which hides all
                                // four status views.
                                transmitting = false
                                live = false
                                updateViewVisibility()
                            } },
                            // transmit started
                            { mainHandler.post {
                                transmitting = true
                                updateViewVisibility()
                            } },
                            // transmit stopped
                            { mainHandler.post {
                                transmitting = false
                                updateViewVisibility()
                            } },
                            // record started
                            { mainHandler.post {
                                // The record start and stop events, and the live-state event,
                                // drive only the live flag. Transmitting is left untouched.
                                live = true
                                updateViewVisibility()
                            } },
                            // record stopped
                            { _ -> mainHandler.post {
                                live = false
                                updateViewVisibility()
                            } },
                            // live state set
                            { value -> mainHandler.post {
                                live = value
                                updateViewVisibility()
                            } },
                            // auto focus state
                            { value ->
                                cameraSource?.let { source ->
                                    source.applyConfiguration(
                                        source.configuration.copy(autoFocus = value)
                                    ) }
                            },
                            // flash state
                            { value ->
                                cameraSource?.let { source ->
                                    source.applyConfiguration(
                                        source.configuration.copy(torchOn = value)
                                    ) }
                            },
                            // white balance
                            { value ->
                                cameraSource?.let { source ->
                                    source.setWhiteBalance(
                                        CameraSource.WhiteBalanceMode.fromWireFormat(value)
                                    )
                                }
                            },
                            // zoom
                            { value ->
                                cameraSource?.let { source ->
                                    source.setZoom(value) }
                            },
                            // camera device selection
                            { value ->
                                cameraSource?.let { source ->
                                    val requestedCamera = source.availableCameras.find {
                                        // The remote value is matched against each cameraId. An id
                                        // that no available camera has is ignored.
                                        it.cameraId == value }
                                    requestedCamera?.let { cameraSource?.selectCamera(it) }
                                }
                            },
                            // bitrate report
                            { value, quality, inNetworkError ->
                                interactor.logger.log(
                                    "TCP Client: bitrate = $value, quality = $quality, " +
                                            "inNetworkError = $inNetworkError")
                                // The report is logged on the calling thread. The flag update and
                                // the onBitrateChanged callback run later, on the main looper.
                                mainHandler.post {
                                    networkError = inNetworkError
                                    updateViewVisibility()
                                    onBitrateChanged(value, quality, inNetworkError)
                                }
                            },
                        )
                    )

                    // A missing context throws at this point, after the stream and event handler
                    // have already been set up.
                    val context = interactor.context
                        ?: throw IllegalStateException()

                    // isScreenPortrait is true only for ORIENTATION_PORTRAIT. Landscape and
                    // undefined orientations both pass false.
                    val orientation =  context.resources.configuration.orientation
                    cameraSource = LocalCameraSource(
                        cameraManager = context.getSystemService(Context.CAMERA_SERVICE)
                                as CameraManager,
                        context = context,
                        requestedWidth = streamParameters.videoWidth,
                        requestedHeight = streamParameters.videoHeight,
                        isScreenPortrait = orientation == Configuration.ORIENTATION_PORTRAIT,
                        audioSource = selectedAudioSource,
                        logger = interactor.logger,
                        tag = "local-camera")
                    // The render size is set to the requested stream dimensions before the session
                    // starts.
                    streamSession.setSize(streamParameters.videoWidth,
                        streamParameters.videoHeight)
                    // Publishing the camera lets observers of cameraSourceState see it before
                    // rendering begins.
                    cameraSourceState.value = cameraSource
                    // The session gets the camera as its source, no separate audio source, and a
                    // start time taken from the uptime clock.
                    streamSession.start(source = cameraSource, audioSource = null,
                        nowMs = SystemClock.uptimeMillis())
                } else {
                    // A denied camera permission leaves this screen for the projects list.
                    interactor.router.navigate(NavigationTarget.Projects)
                }
            }
        }
    }

    /**
     * The surface is detached before the client disconnects. Then the camera and audio sources, if
     * created, are released.
     */
    override fun onCleared() {
        streamSession.setSurface(null)
        interactor.services.remoteClient.disconnect()
        cameraSource?.release()
        audioSource?.release()
    }

    /**
     * Every view needs transmitting, and the live and networkError flags pick exactly one of the
     * four. For example, transmitting with live true and networkError false shows only
     * streamingView. When not transmitting, none of them is shown.
     */
    private fun updateViewVisibility() {
        streamingView.setVisible(
            transmitting && live && !networkError
        )
        standbyView.setVisible(
            transmitting && !live && networkError
        )
        liveView.setVisible(
            transmitting && live && networkError
        )
        idleView.setVisible(
            transmitting && !live && !networkError
        )
    }
}
