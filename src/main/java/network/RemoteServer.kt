package network

import domain.model.ApiError
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.networking.RemoteLatency
import domain.source.SourceApi
import domain.streaming.source.remotecamera.RemoteCameraSourceDescriptor

/**
 * The studio's server for external cameras: it listens for them, tells the studio which cameras
 * connect and leave, and sends them camera and stream commands (by source id). The default
 * members are the other names callers use for the same operations.
 */
interface RemoteServer {
    /**
     * Null when no camera is known under that source id.
     */
    fun findDescriptor(sourceId: String): RemoteCameraSourceDescriptor?

    fun onSetWhiteBalance(clientId: String, whiteBalance: String)

    fun onSetTorch(clientId: String, state: Boolean)

    fun onSetAutofocus(clientId: String, state: Boolean)

    /**
     * Suspends, unlike the other commands, so it is called from a coroutine.
     */
    suspend fun onSetLive(clientId: String, live: Boolean)

    fun onSetZoomFactor(clientId: String, factor: Float)

    fun onSetDevice(clientId: String, deviceId: String)

    /**
     * The recording commands have no other names among the defaults below.
     */
    fun onStopRecording(clientId: String)

    fun onStartRecording(clientId: String, projectUUID: String)

    fun onStartTransmitting(clientId: String)

    fun onStopTransmitting(clientId: String)

    /** The returned function removes the two listeners. */
    fun observeExternalCameras(
        connected: (SourceInfo.RemoteCamera) -> Unit,
        disconnected: ((SourceInfo.RemoteCamera) -> Unit)?
    ): () -> Unit

    /** Connected cameras not yet used as a source; null while the server is not running. */
    fun getAvailableCameras(): Collection<SourceInfo.RemoteCamera>?

    fun setSourceApi(sourceApi: SourceApi)

    /**
     * Listens on the first free port of the studio's list and reports it to [onStarted];
     * [sourceConnected] gives the project a connecting camera joins (null refuses it).
     */
    fun start(
        latency: RemoteLatency,
        onStarted: (Int) -> Unit,
        onError: (ApiError) -> Unit,
        sourceConnected: (String) -> ProjectInfo?
    )

    /**
     * Stops listening; afterwards getAvailableCameras returns null.
     */
    fun stop()

    /**
     * findDevice and getDescriptor are findDescriptor under other names.
     */
    fun findDevice(sourceId: String): RemoteCameraSourceDescriptor? = findDescriptor(sourceId)

    fun getDescriptor(sourceId: String): RemoteCameraSourceDescriptor? = findDescriptor(sourceId)

    /**
     * Another name for setSourceApi.
     */
    fun setSourceManager(sourceApi: SourceApi) = setSourceApi(sourceApi)

    /** Starts or stops the camera's A/V transmission. */
    fun setStreaming(sourceId: String, streaming: Boolean) =
        if (streaming) onStartTransmitting(sourceId) else onStopTransmitting(sourceId)

    /**
     * The set* members take a source id where the on* members name it clientId; the id is passed
     * through unchanged.
     */
    fun setDevice(sourceId: String, deviceId: String) = onSetDevice(sourceId, deviceId)

    fun setTorchEnabled(sourceId: String, enabled: Boolean) = onSetTorch(sourceId, enabled)

    fun setWhiteBalance(sourceId: String, whiteBalance: String) = onSetWhiteBalance(sourceId, whiteBalance)

    fun setZoomFactor(sourceId: String, factor: Float) = onSetZoomFactor(sourceId, factor)

    fun setAutofocus(sourceId: String, enabled: Boolean) = onSetAutofocus(sourceId, enabled)

    /**
     * The camera protocol has no command for audio mute or exposure: the studio mutes a camera's
     * audio on its own side and the device keeps automatic exposure, so nothing is sent.
     */
    fun setAudioMuted(sourceId: String, muted: Boolean) {}

    /**
     * Empty for the same reason as setAudioMuted: the protocol has no exposure command.
     */
    fun setExposure(sourceId: String, exposure: Float) {}
}
