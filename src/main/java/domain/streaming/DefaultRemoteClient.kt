/*
 * Streams this device's encoded video and audio to a remote server through a
 * RemoteCameraSourceClient, and carries out the commands the server sends back. prepareEncoder
 * builds an EncoderSession whose callbacks keep the codec config, pass samples to the recorder and
 * wrap them in AVFrame packets. connect opens the socket, sends a handshake and dispatches
 * incoming commands, which move the shared state between CLOSED, READY and STREAMING. Frames leave
 * the device only in STREAMING, after the codec config has been sent and, for video, after a
 * keyframe. Fps updates from the client adapt the video bitrate, and disconnect tears down the
 * timers, encoders, recorder and socket.
 */
package domain.streaming

import android.content.Context
import android.media.MediaCodec
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Surface
import com.google.gson.Gson
import domain.codec.AudioEncoderEventHandler
import domain.codec.VideoEncoderEventHandler
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.services.DeviceStorage
import domain.source.CameraSource
import domain.source.ExternalCameraEventHandler
import domain.source.ExternalStreamParameters
import domain.streaming.record.DefaultRecorder
import domain.streaming.source.remotecamera.codec.AVFrame
import domain.streaming.source.remotecamera.network.RemoteCameraSourceClient
import domain.streaming.source.remotecamera.network.model.DeviceCapabilities
import domain.streaming.source.remotecamera.network.model.RemoteMessage
import domain.codec.EncoderSession
import framework.logger.Logger
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Timer
import kotlin.math.abs
import app.recording.VideoRecorder
import network.RemoteClientApi
import stats.EncoderStats
import tracking.AnalyticsTracker

/**
 * Implements RemoteClientApi on top of a socket client, an encoder session and a recorder, all of
 * which exist only between prepareEncoder/connect and disconnect.
 */
class DefaultRemoteClient(
    private val context: Context,
    val logger: Logger,
    val storageSpace: DeviceStorage,
    private val analytics: AnalyticsTracker
) : RemoteClientApi {

    /**
     * Remote control
     */
    var sourceClient: RemoteCameraSourceClient? = null
    /**
     * Receives the server's camera, transmit and record commands; every call to it is null-safe,
     * so commands arriving before setEventHandler are dropped.
     */
    private var eventHandler: ExternalCameraEventHandler? = null
    /**
     * Assigned only when both video and audio are configured in prepareEncoder; it is null before
     * that and after disconnect.
     */
    private var encoders: EncoderSession? = null
    /**
     * Replaced with a fresh DefaultRecorder on each connect; its formats are filled in by the
     * encoder format callbacks.
     */
    private var recorder: DefaultRecorder? = null
    private var heartbeatTask: HeartbeatTask? = null
    private var statsTask: StorageSpaceTask? = null
    private var bitrateTask: BitrateQualityTask? = null
    /**
     * True between a successful RECORD_START and RECORD_STOP; while it is set, each streamed
     * sample is also written to the recorder.
     */
    private var recording = false
    /**
     * Cleared on TRANSMIT_START and set by sendSpsPps; video frames are not sent until it is true.
     */
    private var spsPpsSent = false
    /**
     * Cleared on TRANSMIT_START and set by sendAudioFormat; audio samples are dropped until it is
     * true.
     */
    private var audioFormatSent = false
    /**
     * Cleared on TRANSMIT_START so that the video callback drops frames until the first keyframe.
     */
    private var keyframeSeen = false
    /**
     * Codec config with the first 4 bytes stripped, kept so it can be sent again on each
     * TRANSMIT_START.
     */
    private var sps: ByteBuffer? = null
    private var pps: ByteBuffer? = null


    // Adaptive bitrate stuff
    private var maxBitrate = 0
    /**
     * Lower bound of the adaptive bitrate, 20% of maxBitrate, e.g. 1,000,000 for a maximum of
     * 5,000,000.
     */
    private var minBitrate = 0
    /**
     * Bitrate chosen by the last fps update, before the 20-unit threshold is applied.
     */
    private var currentBitrate = 0
    /**
     * Bitrate last pushed to the video encoder and reported to the event handler.
     */
    var targetBitrate = 0
    /**
     * Set when the measured rate falls far below the minimum bitrate while the queue fills;
     * reported through setBitrateLimited only when it changes.
     */
    private var bitrateLimited = false
    /**
     * Becomes true on the first reportVideoQuality, so the first fps update always produces a
     * report.
     */
    private var qualityReported = false
    var audioBitrate = 0


    /**
     * Replaced by the value from the server's CLIENT_ACCEPTED parameters and stamped into every
     * AVFrame sent.
     */
    var protocolVersion: Int = 2

    /**
     * Internal state.
     */
    private var state: DefaultRemoteClient.State = DefaultRemoteClient.State.CLOSED


    /**
     * Battery Manager
     */
    val batteryManager: BatteryManager =
        context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager


    /**
     * Later commands look the handler up at the time they run, so a replaced handler takes effect
     * at once.
     */
    override fun setEventHandler(handler: ExternalCameraEventHandler) {
        eventHandler = handler
    }

    /**
     * Input surface of the video encoder, if prepared.
     */
    override fun getSurface(): Surface? {
        // Null until prepareEncoder has succeeded, and again after disconnect.
        return encoders?.videoCodec?.inputSurface
    }

    /**
     * Returns true only if both codecs configure; on false, encoders keeps its previous value and
     * the new session is discarded.
     */
    override fun prepareEncoder(
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        orientation: ProjectInfo.Orientation,
        sampleRate: Int
    ): Boolean {
        // Setup encoders now
        val e = EncoderSession()
        // The three callbacks below handle, in order, codec config, output format and encoded
        // samples.
        if (e.configureVideo(width, height, fps, bitrate, orientation)) {
            e.videoHandler = VideoEncoderEventHandler({ sps, pps ->
                logger.info("Got sps/pps: ${sps.limit()} ${pps.limit()}")
                // Copy each buffer without its first 4 bytes
                var _sps = ByteBuffer.allocate(sps.limit() - 4)
                // Skips the first 4 bytes; put then consumes the rest, so the copy holds limit
                // minus 4 bytes.
                sps.position(4)
                _sps.put(sps)
                _sps.rewind()
                this@DefaultRemoteClient.sps = _sps
                var _pps = ByteBuffer.allocate(pps.limit() - 4)
                pps.position(4)
                _pps.put(pps)
                _pps.rewind()
                this@DefaultRemoteClient.pps = _pps
                // Sends at once if already STREAMING; otherwise the stored copy is sent on
                // TRANSMIT_START.
                sendSpsPps()
                // Restores the position of the caller's buffers, which the copies above had moved
                // to their limit.
                sps.rewind()
                pps.rewind()
            }, { format ->
                recorder?.videoFormat = format
            }, { buffer, info ->
                if (state == DefaultRemoteClient.State.STREAMING) {
                    // Samples outside STREAMING are neither recorded nor sent.
                    var isSync =
                        (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    // Once a keyframe has passed, the check is skipped until TRANSMIT_START clears
                    // the flag again.
                    if (!keyframeSeen) {
                        keyframeSeen = isSync
                        if (!keyframeSeen) return@VideoEncoderEventHandler
                    }
                    // Recording happens even when the frame cannot be sent yet because spsPpsSent
                    // is false.
                    if (recording) {
                        recorder?.writeVideoSample(buffer, info)
                    }
                    // Wall-clock send time in milliseconds, not the encoder's presentation time.
                    var ts = System.currentTimeMillis()
                    // Send
                    val client = sourceClient
                    // Frames arriving before the codec config reaches the server are dropped
                    // rather than queued.
                    if (client != null && spsPpsSent) {
                        // The payload is sized to the buffer limit: a 4-byte length plus limit
                        // minus 4 bytes of data, e.g. 1000 = 4 + 996.
                        val keyframe = AVFrame(
                                if (isSync) AVFrame.FrameType.VIDEO_KEYFRAME_PACKET else AVFrame.FrameType.VIDEO_FRAME_PACKET,
                                buffer.limit(),
                                protocolVersion,
                                ts
                            )
                            // Prefix with the payload size in place of the first 4 bytes of the buffer
                            keyframe.payload!!.putInt(buffer.limit() - 4)
                            // Resets the position, whatever the recorder did to it, before reading
                            // the data after the first 4 bytes.
                            buffer.rewind()
                            buffer.position(4)
                            keyframe.payload!!.put(buffer.slice())
                            // Hand off
                            client.onFrames(listOf(keyframe))
                            // Released right after the hand-off on the same thread.
                            keyframe.release()

                    }
                }
            })
            // These are set once video configures, even if audio configuration then fails.
            maxBitrate = bitrate
            // Truncated toward zero, e.g. 1,234,567 × 0.2 gives 246,913.
            minBitrate = (maxBitrate * 0.2).toInt()
            currentBitrate = bitrate
            targetBitrate = bitrate
            // That is 131,072.
            audioBitrate = 128 * 1024
            if (e.configureAudio(audioBitrate, sampleRate)) {
                // The audio callbacks are a format callback, which also announces the format to
                // the server, and a sample callback.
                e.audioHandler = AudioEncoderEventHandler({ format ->
                    recorder?.audioFormat = format
                    // Has effect only in STREAMING; otherwise TRANSMIT_START sends it.
                    sendAudioFormat()
                }, { buffer, info ->
                    if (state == DefaultRemoteClient.State.STREAMING && audioFormatSent) {
                        if (recording) {
                            recorder?.writeAudioSample(buffer, info)
                        }
                        var ts = System.currentTimeMillis()
                        val client = sourceClient
                        if (client != null && audioFormatSent) {
                            val frame = AVFrame(
                                AVFrame.FrameType.AUDIO_PACKET,
                                buffer.limit(),
                                protocolVersion,
                                ts
                            )
                            // Copies from the buffer's current position to its limit into a
                            // payload sized by the limit.
                            frame.payload!!.put(buffer)
                            client.onFrames(listOf(frame))
                            frame.release()
                        }
                    }
                })
                encoders = e
                return true
            }
        }
        return false
    }

    /**
     * Resets the timestamp offset and restarts the clock of each enabled codec; it does nothing
     * without a session.
     */
    override fun flushEncoders() {
        // Reset encoder
        val videoSession = this@DefaultRemoteClient.encoders
        if (videoSession != null && videoSession.videoEnabled) {
            val video = videoSession.videoCodec
            if (video != null) {
                video.timestampOffset = -1
                video.restartClock()
            }
        }
        val audioSession = this@DefaultRemoteClient.encoders
        if (audioSession != null && audioSession.audioEnabled) {
            val audio = audioSession.audioCodec
            if (audio != null) {
                audio.timestampOffset = -1
                audio.restartClock()
            }
        }
    }

    /**
     * Returns the session's audio codec as the stats source, or null without a session.
     */
    override fun getEncoderStats(): EncoderStats? {
        return encoders?.audioCodec
    }

    /**
     * A second call while a client exists returns at once without calling either callback;
     * disconnect must run first.
     */
    override fun connect(ip: String, port: Int?, clientId : String,
                         onSuccess: (ExternalStreamParameters) -> Unit,
                         onFailure: (ApiError) -> Unit) {
        // Check
        if (sourceClient != null) return
        // Reset recorder
        recorder?.stopRecording()
        // Stops any recording from a previous connection before replacing the recorder.
        recorder = DefaultRecorder()
        // Create socket connection
        val client = RemoteCameraSourceClient()
        // Three outcomes: an error reports failure and tears down; a connection sends the
        // handshake; a disconnect marks CLOSED, notifies and tears down.
        client.onStatusChanged = { error, connected ->
            if (error != null) {
                logger.error("Failed to connect to server $ip:$port: " + Log.getStackTraceString(error))
                onFailure(ApiError.ServerConnectionFailed)
                disconnect()
            } else if (connected) {
                var externalName : String?
                externalName = Settings.Secure.getString(context.getContentResolver(), "device_name")
                if (externalName == null) {
                    externalName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name")
                    if (externalName == null) {
                        externalName = Settings.System.getString(context.getContentResolver(), "bluetooth_name")
                        if (externalName == null) {
                            externalName = Build.MODEL
                            if (externalName == null)
                                externalName = "Android Device";
                        }
                    }
                }
                // Capacity in percent scaled to a fraction, e.g. 85 becomes 0.85 and is sent as
                // "0.85".
                val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0f
                var caps = DeviceCapabilities()
                caps.refreshSources(context)
                val jsonCapString : String = Gson().toJson(caps)
                // Handshake fields in order: client id, device name, battery fraction,
                // capabilities as JSON.
                client.sendMessage(
                    RemoteMessage(
                        RemoteMessage.Command.HANDSHAKE,
                        listOf(clientId, externalName, "$batteryLevel", jsonCapString)
                    )
                )
            } else {
                // Reset state
                state = DefaultRemoteClient.State.CLOSED
                eventHandler?.getDisconnected()?.invoke()
                // Clearing the callbacks in disconnect stops this client from raising further
                // status events.
                disconnect()
            }
        }
        client.onMessage = onMessage@{ msg ->
            try {
                // Any exception from a command is caught below and printed, so one bad message
                // does not stop later ones.
                when (msg.getCommand()) {
                    RemoteMessage.Command.CLIENT_ACCEPTED -> {
                        // Set state
                        logger.info("Client accepted by server")
                        // Accepted, but nothing is streamed until TRANSMIT_START.
                        state = DefaultRemoteClient.State.READY
                        // Configure
                        var params = msg.getSlaveStreamParameters().getParameters()
                        protocolVersion = params.getProtocolVersion()
                        logger.info("Protocol is v${params.getProtocolVersion()}")
                        // Runs before the timers start, so the caller's setup comes before the
                        // first periodic task.
                        onSuccess.invoke(params)
                        // Heartbeat task, every minute
                        heartbeatTask?.cancel()
                        heartbeatTask = null
                        val timer = Timer()
                        val heartbeat = HeartbeatTask(this@DefaultRemoteClient)
                        // Heartbeat first runs after 60 s and then every 60 s; a previous task is
                        // cancelled before the new one is scheduled.
                        timer.scheduleAtFixedRate(heartbeat, 60 * 1000, 60 * 1000)
                        heartbeatTask = heartbeat
                        // Storage space task, every 15 seconds
                        statsTask?.cancel()
                        statsTask = null
                        val statsTimer = Timer()
                        val spaceTask = StorageSpaceTask(this@DefaultRemoteClient)
                        // Storage task first runs after 15 s and then every 15 s.
                        statsTimer.scheduleAtFixedRate(spaceTask, 15 * 1000, 15 * 1000)
                        statsTask = spaceTask
                        // Bitrate quality task, every 2 seconds
                        bitrateTask?.cancel()
                        bitrateTask = null
                        val bitrateTimer = Timer()
                        val bitrateReportTask = BitrateQualityTask(this@DefaultRemoteClient)
                        // Bitrate report first runs after 2 s and then every 2 s.
                        bitrateTimer.scheduleAtFixedRate(bitrateReportTask, 2 * 1000, 2 * 1000)
                        bitrateTask = bitrateReportTask
                    }
                    RemoteMessage.Command.TRANSMIT_START -> {
                        // When in READY state,
                        if (state == DefaultRemoteClient.State.READY) {
                            // Switch to streaming
                            state = DefaultRemoteClient.State.STREAMING
                            // Resets the flags so each transmit session starts with codec config
                            // and a keyframe.
                            keyframeSeen = false
                            spsPpsSent = false
                            audioFormatSent = false
                            // And send codec info.
                            sendSpsPps()
                            sendAudioFormat()
                        }
                        // The handler is notified even if the state was not READY.
                        eventHandler?.getTransmitStart()?.invoke()
                    }
                    RemoteMessage.Command.TRANSMIT_STOP -> {
                        // Set from any state; the sample callbacks then drop output until the next
                        // TRANSMIT_START.
                        state = DefaultRemoteClient.State.READY
                        eventHandler?.getTransmitStop()?.invoke()
                    }
                    RemoteMessage.Command.RECORD_START -> {
                        // Recording starts only while streaming and connected; otherwise only the
                        // handler is notified.
                        if (state == DefaultRemoteClient.State.STREAMING && recorder != null) {
                            // Start record
                            try {
                                val h = VideoRecorder(context)
                                recorder?.prepare(h)
                                recording = true
                            } catch (ioe: IOException) {
                                ioe.printStackTrace()
                                // On an IOException, neither analytics nor the event handler hears
                                // of the start.
                                return@onMessage
                            }
                            analytics.trackRecordStart()
                        }
                        eventHandler?.getRecordStart()?.invoke()
                    }
                    RemoteMessage.Command.RECORD_STOP -> {
                        // Success is false when there is no recorder or stopRecording returns
                        // null.
                        var success = true
                        // Server is changing recording state
                        val recordedFile = recorder?.stopRecording()
                        if (recordedFile != null) {
                            logger.info("Remote recording finished: $recordedFile")
                        } else success = false
                        // Mark
                        recording = false
                        // The handler is told the outcome even when no recording was running.
                        eventHandler?.getRecordStop()?.invoke(success)
                    }
                    RemoteMessage.Command.SET_LIVE -> {
                        eventHandler?.getSetLive()?.invoke(msg.isLive())
                    }
                    RemoteMessage.Command.SET_AUTOFOCUS_ON -> {
                        eventHandler?.getSetAutoFocusOn()?.invoke(msg.isAutoFocusOn())
                    }
                    RemoteMessage.Command.SET_TORCH_ON -> {
                        eventHandler?.getSetTorchOn()?.invoke(msg.isTorchOn())
                    }
                    RemoteMessage.Command.SET_WHITEBALANCE -> {
                        eventHandler?.getSetWhiteBalance()?.invoke(msg.getWhiteBalance())
                    }
                    RemoteMessage.Command.SET_ZOOMFACTOR -> {
                        eventHandler?.getSetZoomFactor()?.invoke(msg.getZoomFactor())
                    }
                    RemoteMessage.Command.SET_DEVICE -> {
                        eventHandler?.getSetCameraDevice()?.invoke(msg.getDevice())
                    }
                    else -> {}
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Adapt the video bitrate to the fill of the outgoing frame queue
        client.onFpsUpdated = {
            val source = this@DefaultRemoteClient.sourceClient
            if (source != null) {
                // Fill ratio of the queue, relative to 900 queued frames
                val frameQueueFill = (source.queuedFrames.toDouble() / (30 * 30)) *
                        1000.0 / 1000.0
                // Below 5% fill use the maximum bitrate, from 55% on the minimum,
                // in between map the fill linearly in steps of a tenth
                var newBitrate = if (frameQueueFill < 0.05) {
                    maxBitrate
                } else if (frameQueueFill >= 0.55) {
                    minBitrate
                } else {
                    // Maps fills from 0.05 to 0.55 onto 0 to 1 before the bitrate is interpolated.
                    var fillMap = (frameQueueFill - 0.05) / 0.5
                    fillMap = Math.min(fillMap, 1.0)
                    // Smoothen
                    fillMap = Math.rint(fillMap * 10) / 10
                    fillMap = 1.0 - fillMap
                    (minBitrate + fillMap * (maxBitrate - minBitrate)).toInt()
                }
                // Only increases are capped; drops take effect at once.
                if (newBitrate > currentBitrate) {
                    // Rise slowly: at most 5% of the maximum per update
                    newBitrate = Math.min(newBitrate, (currentBitrate + maxBitrate * 0.05).toInt())
                }
                // e.g. from 2,000,000 with a maximum of 5,000,000, a rise is capped at 2,250,000.
                currentBitrate = newBitrate
                // Switch the encoder bitrate in larger steps only
                if (abs(currentBitrate - targetBitrate) > 20) {
                    targetBitrate = currentBitrate
                    encoders?.setVideoBitrate(targetBitrate)
                    reportVideoQuality()
                }
                if (!qualityReported) {
                    // If no update has been sent yet, send now
                    reportVideoQuality()
                }
                val current = sourceClient!!.fps
                val estBps: Double = current * 8.0
                // Hysteresis: the flag is set when the estimate is below half the minimum and the
                // fill is at least 0.25, and cleared only when the estimate is above half the
                // minimum and the fill is at most 0.25.
                if (!bitrateLimited && estBps < minBitrate / 2.0 && frameQueueFill >= 0.25) {
                    setBitrateLimited(true)
                } else if (bitrateLimited && estBps > minBitrate / 2.0 && frameQueueFill <= 0.25) {
                    setBitrateLimited(false)
                }
            }
        }
        // Connect
        try {
            logger.info("Connecting to $ip:$port")
            // Without a port, the first entry of ServerConfig.ports is used.
            client.connect(ip, port ?: ServerConfig.ports[0])
        } catch (e: Error) {
            logger.error("Connect error: " + Log.getStackTraceString(e))
            onFailure(ApiError.ServerConnectionFailed)
        }
        // Store
        sourceClient = client
    }

    /**
     * Does nothing when not connected; otherwise sends seven string fields in the order of the
     * parameters.
     */
    override fun setCameraParams(
        autoFocusOn: Boolean,
        torchOn: Boolean,
        whiteBalance: CameraSource.WhiteBalanceMode,
        zoomFactor: Float,
        exposure: Float,
        focusDistance: Float,
        currentCameraDeviceId: String
    ) {
        val client = sourceClient
        if (client != null) {
            // Notify server
            client.sendMessage(
                RemoteMessage(
                    RemoteMessage.Command.SET_CAMERAPARAMS,
                    listOf(
                        if (autoFocusOn) "true" else "false",
                        if (torchOn) "true" else "false",
                        whiteBalance.getWireFormat(),
                        "" + zoomFactor,
                        "" + exposure,
                        "" + focusDistance,
                        java.lang.String.valueOf(currentCameraDeviceId)
                    )
                )
            )
        }
    }

    /**
     * Safe to repeat: each step is null-checked, so a second call only logs. The state field is
     * not changed here.
     */
    override fun disconnect() {
        logger.debug("Disconnecting.")
        // Stop heartbeat task
        heartbeatTask?.cancel()
        heartbeatTask = null
        // Stop storage space task
        statsTask?.cancel()
        statsTask = null
        // And stop bitrate task
        bitrateTask?.cancel()
        bitrateTask = null
        // Dispose codecs/encoders
        encoders?.release()
        encoders = null
        // Dispose recorder
        recorder?.stopRecording()
        recorder = null
        // Dispose client
        sourceClient?.reset()
        // Clearing the callbacks keeps later socket events from reaching this object.
        sourceClient?.onStatusChanged = null
        sourceClient?.onMessage = null
        sourceClient = null
    }

    enum class State {
        READY,
        STREAMING,
        CLOSED
    }

    /**
     * Tracking video quality/encoder visual state.
     */
    fun getVideoBitrateQuality(): VideoBitrateQuality {
        // Clamps the target into [min, max] and scales it to 0 to 1, e.g. a target of 3,000,000 in
        // [1,000,000, 5,000,000] gives 0.5. Before prepareEncoder both bounds are 0, so the
        // division is 0/0.0.
        val bitratePercent = (Math.min(
            maxBitrate,
            Math.max(minBitrate, targetBitrate)
        ) - minBitrate) / (maxBitrate - minBitrate.toDouble())
        return VideoBitrateQuality.fromRatio(bitratePercent)
    }

    /**
     * Report the video quality and bitrate to the event handler.
     */
    fun reportVideoQuality() {
        // Marks the report as sent even when no handler is set.
        qualityReported = true
        eventHandler?.getNetworkStateChanged()
            ?.update(targetBitrate,getVideoBitrateQuality(),bitrateLimited)
    }

    fun sendAudioFormat() {
        // Sends at most once per transmit session and only while STREAMING.
        if (state == DefaultRemoteClient.State.STREAMING && !audioFormatSent) {
            // Format is always AAC LC at 48 kHz
            logger.info("Sending audio format")
            val client: RemoteCameraSourceClient? = sourceClient
            if (client != null) {
                client.sendMessage(
                    RemoteMessage(
                        RemoteMessage.Command.SET_AUDIOFORMAT,
                        listOf("AAC_LC",
                            48000.toDouble().toString(),
                        (2L and 0xFFFFFFFFL).toString(10))))
            }
            // Set even when there is no client, which also opens the audio sample gate.
            audioFormatSent = true
        }
    }

    fun sendSpsPps() {
        var client = sourceClient
        // Needs all of these: a client, the STREAMING state, not yet sent, and both config buffers
        // from the encoder.
        if (client != null && state == DefaultRemoteClient.State.STREAMING && !spsPpsSent && sps != null && pps != null) {
            logger.info("Sending sps/pps")
            val packets = listOf(
                    AVFrame(
                        AVFrame.FrameType.VIDEO_SPS_PACKET, sps!!
                    ),
                    AVFrame(
                        AVFrame.FrameType.VIDEO_PPS_PACKET, pps!!
                    )
                )
            // SPS goes before PPS, and the packets are released only after the hand-off.
            client.onFrames(packets)
            for (p in packets)
                p.release()
            // The flag is set only after a real send, so a later call can retry when a condition
            // was missing.
            spsPpsSent = true
        }
    }

    /**
     * Toggle limited bitrate if the encoder can't keep up.
     * @param newLimited Whether the bitrate is limited
     */
    fun setBitrateLimited(newLimited: Boolean) {
        // Ignore unchanged state
        if (bitrateLimited == newLimited) return
        // Set flag
        bitrateLimited = newLimited
        // Report
        eventHandler?.getNetworkStateChanged()?.update(
            targetBitrate,
            getVideoBitrateQuality(),
            bitrateLimited)
    }
}
