/*
 * Runs a camera-source server that accepts remote camera clients, sends control commands to them
 * and feeds their incoming audio and video frames into matching sources. start binds the first
 * usable port, wires callbacks for authentication, disconnection, metadata messages and frames,
 * then publishes the server and starts a one-second timer that calls checkStatus. The control
 * methods look up a client for a source id and send one RemoteMessage each. They do nothing until
 * start succeeds, because server stays null until then. withSource links a client id to the
 * RemoteCameraSource registered in sourceApi, and clientTasks holds one LatencyScheduler per
 * client, created on that client's first frames.
 */
package domain.streaming

import com.google.gson.Gson
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.networking.RemoteLatency
import domain.source.CameraSource
import domain.source.SourceApi
import domain.streaming.source.remotecamera.BatteryUpdateTask
import domain.streaming.source.remotecamera.LatencyScheduler
import domain.streaming.source.remotecamera.RemoteCameraSource
import domain.streaming.source.remotecamera.RemoteCameraSourceDescriptor
import domain.streaming.source.remotecamera.codec.AVFrame
import domain.streaming.source.remotecamera.network.RemoteCameraSourceServer
import domain.streaming.source.remotecamera.network.model.RemoteMessage
import domain.streaming.source.remotecamera.network.model.SlaveStreamParameters
import android.os.Handler
import android.os.Looper
import android.util.Log
import framework.logger.Logger
import network.RemoteServer
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * loggerOld receives the connection debug lines and the warnings for unknown commands, unknown
 * frame types and failed port binds.
 */
class DefaultRemoteServer(private val loggerOld: Logger) : RemoteServer {
    /**
     * Set through setSourceApi. While it is null, withSource finds no source, so messages and
     * frames are ignored, and getAvailableCameras keeps every authenticated camera.
     */
    private var sourceApi: SourceApi? = null
    /**
     * Non-null only after start has bound a port. start returns at once while it is set, and stop
     * clears it so start can run again.
     */
    private var server: RemoteCameraSourceServer? = null
    private var statusTask: StatusCheckTask? = null
    /**
     * Assigned on every call to start, before the port is bound. The callbacks and checkStatus
     * read this field rather than server.
     */
    private var newServer: RemoteCameraSourceServer? = null
    /**
     * Filled by observeExternalCameras and called from the observeClients callbacks that start
     * registers.
     */
    private val connectedListeners = ArrayList<(SourceInfo.RemoteCamera) -> Unit>()
    private val disconnectedListeners = ArrayList<(SourceInfo.RemoteCamera) -> Unit>()

    /**
     * Scans every descriptor and compares its sourceInfo id. Returns null when no server is
     * running or no descriptor matches.
     */
    override fun findDescriptor(sourceId: String): RemoteCameraSourceDescriptor? {
        return server?.descriptors?.values?.firstOrNull { it.sourceInfo?.id == sourceId }
    }

    /**
     * The argument is looked up as a source id. Nothing is sent if the server is not running or
     * the lookup gives null.
     */
    override fun onSetWhiteBalance(clientId: String, whiteBalance: String) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.SET_WHITEBALANCE, listOf(whiteBalance)))
        }
    }

    override fun onSetTorch(clientId: String, state: Boolean) {
        server?.findClientIdBySourceId(clientId)?.let {
            // Booleans travel as the strings "true" or "false" in the argument list.
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.SET_TORCH_ON, listOf(if (state) "true" else "false")))
        }
    }

    override fun onSetAutofocus(clientId: String, state: Boolean) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.SET_AUTOFOCUS_ON, listOf(if (state) "true" else "false")))
        }
    }

    /**
     * The body does not suspend. It sends in the same way as the other setters.
     */
    override suspend fun onSetLive(clientId: String, live: Boolean) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.SET_LIVE, listOf(if (live) "true" else "false")))
        }
    }

    override fun onSetZoomFactor(clientId: String, factor: Float) {
        server?.findClientIdBySourceId(clientId)?.let {
            // The float goes out in its toString form, for example 2.5f becomes "2.5".
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.SET_ZOOMFACTOR, listOf(factor.toString())))
        }
    }

    override fun onSetDevice(clientId: String, deviceId: String) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.SET_DEVICE, listOf(deviceId)))
        }
    }

    override fun onStopRecording(clientId: String) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.RECORD_STOP, emptyList()))
        }
    }

    override fun onStartRecording(clientId: String, projectUUID: String) {
        server?.findClientIdBySourceId(clientId)?.let {
            // The project UUID is the only argument of RECORD_START.
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.RECORD_START, listOf(projectUUID)))
        }
    }

    override fun onStartTransmitting(clientId: String) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.TRANSMIT_START, listOf("")))
        }
    }

    override fun onStopTransmitting(clientId: String) {
        server?.findClientIdBySourceId(clientId)?.let {
            server?.sendMessage(it, RemoteMessage(RemoteMessage.Command.TRANSMIT_STOP, listOf("")))
        }
    }

    /**
     * Returns an unsubscribe function that removes the same function references. Kotlin's -=
     * removes one matching element, so a listener added twice needs two unsubscribe calls.
     */
    override fun observeExternalCameras(connected: (SourceInfo.RemoteCamera) -> Unit, disconnected: ((SourceInfo.RemoteCamera) -> Unit)?): () -> Unit {
        connectedListeners += connected
        if (disconnected != null) {
            disconnectedListeners += disconnected
        }
        return {
            connectedListeners -= connected
            if (disconnected != null) {
                disconnectedListeners -= disconnected
            }
        }
    }

    /**
     * Keeps authenticated descriptors that have sourceInfo, then drops cameras that sourceApi
     * already has as a source. Returns null when no server is running.
     */
    override fun getAvailableCameras(): Collection<SourceInfo.RemoteCamera>? {
        return server?.descriptors?.values
            ?.filter { it.state == RemoteCameraSourceDescriptor.State.AUTHENTICATED && it.sourceInfo != null }
            ?.map { it.sourceInfo!! }
            ?.filter { sourceApi?.getSource(it.id) == null }
    }

    override fun setSourceApi(sourceApi: SourceApi) {
        this.sourceApi = sourceApi
    }

    override fun start(latency: RemoteLatency, onStarted: (Int) -> Unit, onError: (ApiError) -> Unit, sourceConnected: (String) -> ProjectInfo?) {
        // A second call while running is ignored, and onStarted is not called again.
        if (server != null) return

        newServer = RemoteCameraSourceServer()

        // If sourceConnected returns null, the client gets no reply and its state is left
        // unchanged. Otherwise the project size goes into the descriptor. The first time only, the
        // state becomes AUTHENTICATED, CLIENT_ACCEPTED is sent with the stream parameters as JSON,
        // and the server's own connectedListeners are notified.
        newServer?.onAuthenticated = { clientId ->
            loggerOld.debug("Client $clientId connected")
            newServer!!.getDescriptor(clientId)?.let { descriptor ->
                sourceConnected(descriptor.sourceInfo!!.id)?.let { projectInfo ->
                    val cameraParameters = SlaveStreamParameters().apply {
                        // Every orientation other than Landscape maps to PORTRAIT.
                        videoOrientation = if (projectInfo.orientation == ProjectInfo.Orientation.Landscape) SlaveStreamParameters.Orientation.LANDSCAPE else SlaveStreamParameters.Orientation.PORTRAIT
                        videoWidth = projectInfo.videoWidth
                        videoHeight = projectInfo.videoHeight
                    }
                    descriptor.projectInfo = RemoteCameraSourceDescriptor.ProjectInfo(projectInfo.videoWidth, projectInfo.videoHeight)
                    newServer!!.getDescriptor(clientId)?.let {
                        // This state check means a repeated authentication does not resend
                        // CLIENT_ACCEPTED or notify the listeners again.
                        if (it.state != RemoteCameraSourceDescriptor.State.AUTHENTICATED) {
                            it.state = RemoteCameraSourceDescriptor.State.AUTHENTICATED
                            val body = Gson().toJson(cameraParameters)
                            newServer!!.sendMessage(clientId, RemoteMessage(RemoteMessage.Command.CLIENT_ACCEPTED, listOf(body)))
                            newServer!!.connectedListeners.forEach { action -> action?.invoke(it) }
                        }
                    }
                }
            }
        }

        // Removes and shuts down the client's scheduler. Frames that arrive later under the same
        // id create a new one.
        newServer?.onDisconnected = { clientId ->
            loggerOld.debug("Client $clientId disconnected")
            clientTasks.remove(clientId)?.scheduler?.shutdown()
        }

        // Dispatches on the command. Any Throwable is printed and swallowed here, so it does not
        // reach the caller of onMessage.
        newServer?.onMessage = { clientId, msg ->
            try {
                when (msg.command) {
                    RemoteMessage.Command.UPDATE_STORAGESPACE -> withSource(newServer!!, clientId) { source ->
                        val storageSpace = msg.storageSpace
                        // The storage callback is posted to the main looper instead of running on
                        // the calling thread.
                        Handler(Looper.getMainLooper()).post { source.onStorageSpace?.invoke(storageSpace.free, storageSpace.total) }
                    }
                    RemoteMessage.Command.SET_AUDIOFORMAT -> withSource(newServer!!, clientId) { source ->
                        source.onAudioFormatChanged(msg.audioFormat)
                    }
                    RemoteMessage.Command.SET_CAMERAPARAMS -> {
                        val cameraParameters = msg.cameraParameters
                        withSource(newServer!!, clientId) { source ->
                            source.setInitialState(
                                cameraParameters.zoomFactorMin to cameraParameters.zoomFactorMax,
                                cameraParameters.zoomFactor,
                                CameraSource.WhiteBalanceMode.fromWireFormat(cameraParameters.whiteBalance),
                                cameraParameters.autoFocus,
                                cameraParameters.torchOn,
                                cameraParameters.currentCameraDeviceId
                            )
                        }
                    }
                    RemoteMessage.Command.UPDATE_BATTERYLEVEL -> {
                        val batteryLevel = msg.batteryLevel
                        // The level is stored on the descriptor even when no source is found, and
                        // only the source update is posted to the main looper.
                        newServer!!.getDescriptor(clientId)?.batteryLevel = batteryLevel
                        withSource(newServer!!, clientId) { source -> Handler(Looper.getMainLooper()).post(BatteryUpdateTask(source, batteryLevel)) }
                    }
                    RemoteMessage.Command.UPDATE_BITRATEQUALITY -> {
                        val bitrateQuality = msg.bitrateQuality
                        withSource(newServer!!, clientId) { source ->
                            source.setBitrateQuality(bitrateQuality)
                        }
                    }
                    else -> loggerOld.warn("Omitted unknown meta event ${msg.command} from client $clientId.")
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // Updates lastFrameTime, which checkStatus reads, and creates the client's scheduler on
        // its first batch. The scheduler's callback routes each released frame by type into the
        // decoder, the audio encoder or the SPS/PPS handlers.
        newServer?.onFrames = { clientId, frames ->
            withSource(newServer!!, clientId) { source ->
                source.lastFrameTime = System.currentTimeMillis()
                if (!clientTasks.containsKey(clientId)) {
                    // The callback keeps the source that was found when the scheduler was created.
                    clientTasks[clientId] = LatencyScheduler(30, latency, { frame ->
                        when (frame.type) {
                            AVFrame.FrameType.VIDEO_SPS_PACKET -> source.onSpsReceived(frame)
                            AVFrame.FrameType.VIDEO_PPS_PACKET -> source.onPpsReceived(frame)
                            AVFrame.FrameType.VIDEO_FRAME_PACKET, AVFrame.FrameType.VIDEO_KEYFRAME_PACKET -> {
                                source.decoder?.let {
                                    // Frames are only passed to the decoder once the first keyframe has arrived
                                    if (frame.type == AVFrame.FrameType.VIDEO_KEYFRAME_PACKET) {
                                        if (!source.paused) {
                                            source.loggerHolder.loggerOld.info("onRemoteCameraLoaded ${source.descriptor}")
                                        }
                                        // paused becomes true at the first keyframe and stays
                                        // true. Frames are enqueued only while it is true, and the
                                        // log line is written only on that first change.
                                        source.paused = true
                                    }
                                    if (source.paused) {
                                        // When the decoder queue is full, the frame is dropped
                                        // with an error log instead of blocking.
                                        if (it.inputQueue.remainingCapacity() < 1) {
                                            Log.e("RawH264Decoder", "Remote camera source input queue is full")
                                        } else {
                                            it.inputQueue.add(frame)
                                        }
                                    }
                                }
                            }
                            // Audio goes to the source's audio encoder, if it has one.
                            AVFrame.FrameType.AUDIO_PACKET -> source.audioEncoder?.enqueueFrame(frame)
                            else -> loggerOld.warn("Omitted unknown a/v event ${frame.type} from client $clientId.")
                        }
                    })
                }
                for (frame in frames) {
                    when (frame.type) {
                        // SPS and PPS packets skip the scheduler and reach the source at once.
                        // This loop does not queue them.
                        AVFrame.FrameType.VIDEO_SPS_PACKET -> withSource(newServer!!, clientId) { it.onSpsReceived(frame) }
                        AVFrame.FrameType.VIDEO_PPS_PACKET -> withSource(newServer!!, clientId) { it.onPpsReceived(frame) }
                        else -> {
                            clientTasks[clientId]?.let {
                                val time = System.currentTimeMillis()
                                // A zero timestamp is replaced with the arrival time, so the
                                // scheduler always gets a wall-clock value.
                                if (frame.timestamp == 0L) {
                                    frame.timestamp = time
                                }
                                // Queueing starts with the first keyframe
                                if (it.lastSentTime == 0L) {
                                    // Before the first keyframe, frames are dropped. For an
                                    // arrival order P, P, K, P, both Ps are dropped, K sets
                                    // lastSentTime and lastFrameTime and is queued, and the last P
                                    // is then queued.
                                    if (frame.type == AVFrame.FrameType.VIDEO_KEYFRAME_PACKET) {
                                        it.lastSentTime = time
                                        it.lastFrameTime = frame.timestamp
                                        it.frameQueue.add(frame)
                                    }
                                } else {
                                    it.frameQueue.add(frame)
                                }
                            }
                        }
                    }
                }
            }
        }

        var port = -1

        // Tries the ports in order and keeps the first one where start does not throw IOException.
        // Each failure is logged before the next port is tried.
        for (tryPort in StreamingComponents.ports) {
            try {
                newServer!!.start(tryPort)
                port = tryPort
            } catch (error: IOException) {
                error.localizedMessage?.let { loggerOld.warn(it) }
            }
            if (port > -1) {
                break
            }
        }

        // If every port failed, server stays null and only onError is called.
        if (port == -1) {
            onError(ApiError.ServerListenFailed)
            return
        }

        // Forwards descriptor events to this class's listeners. Descriptors without sourceInfo are
        // skipped.
        newServer!!.observeClients(
            { descriptor ->
                descriptor.sourceInfo?.let { sourceInfo ->
                    connectedListeners.forEach { it(sourceInfo) }
                }
            },
            { descriptor ->
                descriptor.sourceInfo?.let { sourceInfo ->
                    disconnectedListeners.forEach { it(sourceInfo) }
                }
            }
        )

        server = newServer
        // Any earlier status task is cancelled before a new one is scheduled.
        statusTask?.cancel()
        statusTask = null
        Timer().apply {
            val task = StatusCheckTask()
            // First runs after one second, then every second.
            scheduleAtFixedRate(task, 1 * 1000, 1 * 1000)
            statusTask = task
        }
        // onStarted receives the port that was actually bound.
        onStarted(port)
    }

    /**
     * Cancels the timer task first, then stops the server and detaches its callbacks. Clearing
     * server lets start run again.
     */
    override fun stop() {
        statusTask?.cancel()
        statusTask = null
        server?.stop()
        server?.onAuthenticated = null
        server?.onDisconnected = null
        server?.onMessage = null
        server?.onFrames = null
        server = null
        clientTasks.clear()
    }

    /**
     * Keyed by client id. It is filled in onFrames and emptied by onDisconnected and stop.
     */
    private val clientTasks = LinkedHashMap<Int, LatencyScheduler>()

    /**
     * Runs on the Timer's own thread, not on the main looper.
     */
    private inner class StatusCheckTask : TimerTask() {
        override fun run() {
            checkStatus()
        }
    }

    // Drops the bitrate quality of sources that sent no frames for two seconds
    private fun checkStatus() {
        // With lastFrameTime at 10000 and now at 12001, 12001 is greater than 12000, so the source
        // is reset. A null lastFrameTime is skipped until the next frame batch sets it again.
        val now = System.currentTimeMillis()
        newServer?.let { server ->
            server.descriptors.keys.forEach { clientId ->
                withSource(server, clientId) { source ->
                    val lastFrameTime = source.lastFrameTime
                    if (lastFrameTime != null && now > lastFrameTime + 2000) {
                        source.lastFrameTime = null
                        source.setBitrateQuality(VideoBitrateQuality.None)
                    }
                }
            }
        }
    }

    /**
     * Follows client id to descriptor, to source id, to the source in sourceApi. It silently does
     * nothing if any step is missing or the source is not a RemoteCameraSource.
     */
    private fun withSource(server: RemoteCameraSourceServer, clientId: Int, action: (RemoteCameraSource) -> Unit) {
        server.getDescriptor(clientId)?.sourceInfo?.id?.let {
            (sourceApi?.getSource(it) as? RemoteCameraSource)?.let { source -> action(source) }
        }
    }

}
