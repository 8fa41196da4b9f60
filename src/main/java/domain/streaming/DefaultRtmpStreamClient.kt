/*
 * Runs a live RTMP broadcast from hardware encoders, with optional local recording of the same
 * encoded samples. setup turns the target into a server URL and key. It then builds an
 * EncoderSession whose callbacks pass each encoded sample to the recorder and, while the session
 * is running, wrap it as an RTMP video or audio packet on the session queue. startStreaming
 * connects the session and, once connected, attaches the audio sink and starts recording. A
 * queue-statistics handler keeps the encoder's video bitrate between 20% and 100% of the project
 * bitrate and toggles a congestion flag reported through the bitrate listener.
 */
package domain.streaming

import android.content.Context
import android.media.MediaCodec
import android.view.Surface
import com.recngo.release.R
import domain.codec.AudioEncoderEventHandler
import domain.codec.VideoEncoderEventHandler
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.services.FacebookService
import domain.streaming.record.DefaultRecorder
import domain.streaming.rtmp.AMFBuffer
import domain.streaming.rtmp.RTMPSession
import domain.streaming.rtmp.RTMPSessionEventHandler
import domain.streaming.rtmp.StreamStats
import domain.streaming.source.audio.RtmpAudioSink
import app.recording.VideoRecorder
import framework.logger.LogDispatcher
import framework.logger.Logger
import network.RtmpStreamClient
import frame.BaseFrame
import domain.codec.EncoderSession
import pool.BufferPool
import tracking.AnalyticsTracker
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * setup fills the state, startStreaming reads it and teardown clears it, so one instance can be
 * set up again for another broadcast.
 */
class DefaultRtmpStreamClient(
    private val context: Context,
    private val facebookConnector: FacebookService,
    private val rtmpAudioSink: RtmpAudioSink,
    private val loggerOld: Logger,
    private val analytics: AnalyticsTracker
) : RtmpStreamClient {

    // Enables the detailed RTMP queue statistics logging.
    private val legacyMode = false

    /**
     * Null after a Disabled setup, which makes startStreaming record locally without connecting.
     */
    private var serverUrl: String? = null
    private var streamKey: String? = null
    private var streamName: String? = null
    /**
     * Passed to RTMPSession.connect as its last argument; only the AuthTarget branch assigns it,
     * from the target's password.
     */
    private var sslPemPathOverride: String? = null
    private var encoder: EncoderSession? = null
    private var recorder: DefaultRecorder? = null
    /**
     * Audio settings for the session; non-null only after audio encoder configuration succeeded.
     */
    private var muxer: AudioConfig? = null
    /**
     * Video settings for the session; non-null only after video encoder configuration succeeded.
     */
    private var streamConfig: VideoStreamDescriptor? = null
    /**
     * Live video id returned by the Facebook publish; stop hands it to postToGroup and then clears
     * it.
     */
    private var publishId: String? = null
    /**
     * Current connection; the queue handler and encoder callbacks skip their RTMP work while it is
     * null.
     */
    private var session: RTMPSession? = null

    /**
     * Bounds for adaptive bitrate: max is the project bitrate and min is 20% of it, both set in
     * setupEncoders.
     */
    private var maxVideoBitrate = 0
    private var minVideoBitrate = 0
    /**
     * Last bitrate computed by the queue handler, before the 20-unit threshold that decides
     * whether targetBitrate follows it.
     */
    private var currentVideoBitrate = 0
    private var bitrateListener: ((Int, VideoBitrateQuality, Boolean) -> Unit)? = null
    /**
     * Bitrate last pushed to the encoder and listener; outside code can only read it.
     */
    override var targetBitrate = 0
        private set
    private var congested = false
    /**
     * Assigned by the certificate copy thread; reading it before that thread finishes, or after
     * the copy threw, fails as an uninitialized lateinit.
     */
    private lateinit var sslPemPath: String
    /**
     * Joined by startStreaming before sslPemPath is read.
     */
    private var certCopyThread: Thread? = null

    init {
        // Copies the bundled certificate to the cache so the RTMP session can load it from a file path.
        certCopyThread = thread {
            // Each construction overwrites any earlier copy in the cache directory.
            val file = File(context.cacheDir, "digi_cert.pem")
            context.resources.openRawResource(R.raw.digi_cert).use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            sslPemPath = file.absolutePath
            loggerOld.log("SSL Pem Path: $sslPemPath")
        }
    }

    /**
     * Input surface of the video codec; null until setupEncoders has configured video, and null
     * again after teardown.
     */
    override val surface: Surface?
        get() = encoder?.videoCodec?.surface

    override val isCongested: Boolean
        get() = congested

    /**
     * Requires a successful setup. With no server URL only local recording may start; otherwise a
     * new RTMPSession gets callbacks and a queue handler, is connected, and is then stored.
     */
    override fun startStreaming(writeStoragePermissionGranted: Boolean) {
        if (serverUrl == null) {
            if (writeStoragePermissionGranted) {
                pauseEncoders()
                startLocalRecording()
            }
            return
        }
        // These checks throw IllegalStateException if setup did not fill the target or both
        // encoder configs.
        check(serverUrl != null && streamKey != null)
        check(streamConfig != null && muxer != null)
        // Each connection starts uncongested; this direct write does not notify the listener,
        // unlike setCongested.
        congested = false
        // sslPemPath is assigned on the background thread started in init, so that copy is
        // awaited before the property is read.
        certCopyThread?.join()
        val activeSession = RTMPSession(loggerOld, muxer!!, streamConfig!!, sslPemPath)
        // On connect the codecs are flushed and the audio sink attached before recording starts. A
        // failed connect tears down the whole client, while a disconnect is only logged.
        activeSession.callbacks = RTMPSessionEventHandler(
            connected = {
                pauseEncoders()
                if (writeStoragePermissionGranted) {
                    startLocalRecording()
                }
            },
            connectionFailed = {
                loggerOld.log("RTMP Connection failed")
                analytics.trackError("RTMP Connection failed")
                teardown()
            },
            disconnected = {
                loggerOld.log("RTMP Disconnected")
            }
        )

        val queue = activeSession.queue
        // Adapts the video bitrate to the send queue pressure and reports network congestion.
        queue.stateHandler = StreamStats.StateChangeHandler {
            // Ticks that arrive before session is assigned below, or after teardown cleared it,
            // are ignored.
            val current = session ?: return@StateChangeHandler
            val currentQueue = current.queue

            // Pressure below 0.05 gives full rate and 0.55 or more gives the floor; in between the
            // scale is linear and rounded to tenths. For pressure 0.3, max 5,000,000 and min
            // 1,000,000: (0.3-0.05)/0.5 = 0.5, ratio 0.5, bitrate 3,000,000.
            val rate = currentQueue.averageRate()
            val renderBitrate = if (rate < 0.05) {
                maxVideoBitrate
            } else if (rate >= 0.55) {
                minVideoBitrate
            } else {
                val ratio = 1.0 - Math.rint(min((currentQueue.averageRate() - 0.05) / 0.5, 1.0) * 10.0) / 10.0
                (ratio * (maxVideoBitrate - minVideoBitrate) + minVideoBitrate).toInt()
            }
            // Decreases apply at once, but each tick may raise the rate by at most 5% of max;
            // going from 2,000,000 toward 3,000,000 with max 5,000,000 stops at 2,250,000.
            val limitedBitrate = if (renderBitrate > currentVideoBitrate) {
                min(renderBitrate, (currentVideoBitrate + maxVideoBitrate * 0.05).toInt())
            } else {
                renderBitrate
            }
            currentVideoBitrate = limitedBitrate
            // Encoder and listener are updated only when the change exceeds 20, so tiny
            // fluctuations do not reconfigure the codec.
            if (abs(currentVideoBitrate - targetBitrate) > 20) {
                targetBitrate = currentVideoBitrate
                encoder?.setVideoBitrate(targetBitrate)
                bitrateListener?.invoke(targetBitrate, videoBitrateQuality, congested)
            }
            // The queue's bitrate is scaled by 8 before it is compared with half the minimum video
            // bitrate.
            val currentBitrate = currentQueue.bitrate * 8.0
            val pressure = currentQueue.averageRate()
            val bitrateThreshold = minVideoBitrate / 2.0

            // Congestion needs low throughput and pressure of at least 0.25. Clearing needs
            // throughput above the threshold and pressure of at most 0.25, so throughput exactly
            // at the threshold changes nothing.
            if (currentBitrate < bitrateThreshold && pressure >= 0.25) {
                setCongested(true)
                // setCongested notifies only on a change, but this log event is sent on every tick
                // while its condition holds.
                LogDispatcher.dispatch(
                    "RTMP",
                    "network_error",
                    mapOf(
                        "status" to true,
                        "sentKbps" to currentBitrate / 1024,
                        "minVideoBitrate" to minVideoBitrate / 1024,
                        "queuePressure" to pressure
                    ),
                    highlighted = true
                )
            } else if (currentBitrate > bitrateThreshold && pressure <= 0.25) {
                setCongested(false)
                LogDispatcher.dispatch(
                    "RTMP",
                    "network_error",
                    mapOf(
                        "status" to false,
                        "sentKbps" to currentBitrate / 1024,
                        "minVideoBitrate" to minVideoBitrate / 1024,
                        "queuePressure" to pressure
                    ),
                    highlighted = true
                )
            }

            if (legacyMode) {
                session?.queue?.let { queue ->
                    LogDispatcher.dispatch(
                        "RTMP Frame",
                        buildString {
                            append("Sent: ${queue.audioFrameCount + queue.videoFrameCount} (a: ${queue.audioFrameCount}, v: ${queue.videoFrameCount}), ")
                            append("Queued: ${queue.audioCount() + queue.videoCount()} (a: ${queue.audioCount()}, v: ${queue.videoCount()}), ")
                            append("Dropped: ${queue.audioKeyFrameCount + queue.videoKeyFrameCount} (a: ${queue.audioKeyFrameCount}, v: ${queue.videoKeyFrameCount})")
                        },
                        null,
                        highlighted = true
                    )
                    LogDispatcher.dispatch(
                        "RTMP Data",
                        "Sent: ${queue.formatBitrate((queue.audioBytes + queue.videoBytes).toDouble())} (a: ${queue.formatBitrate(queue.audioBytes.toDouble())}, v: ${queue.formatBitrate(queue.videoBytes.toDouble())}), " +
                            "Dropped: ${queue.formatBitrate((queue.droppedAudioBytes + queue.droppedVideoBytes).toDouble())} (a: ${queue.formatBitrate(queue.droppedAudioBytes.toDouble())}, v: ${queue.formatBitrate(queue.droppedVideoBytes.toDouble())})",
                        null,
                        highlighted = true
                    )
                    if (queue.hasSample) {
                        LogDispatcher.dispatch(
                            "RTMP Stats",
                            "DataOut: ${queue.formatBitrate(queue.bitrate)}/s, QueuePressure: ${queue.averageRate()} (a: ${queue.videoRate()}, v: ${queue.round3(queue.videoCount().toDouble() / (queue.frameRate * 10.0).toInt())}), ChangeRate: ${(queue.videoFps + queue.audioFps) / 2.0} (a: ${queue.videoFps}, v: ${queue.audioFps})",
                            null,
                            highlighted = true
                        )
                    }
                    LogDispatcher.dispatch(
                        "RTMP Input",
                        "Target video bitrate: ${queue.formatBitrate(targetBitrate / 8.0)}/s",
                        null,
                        highlighted = true
                    )
                }
            }
        }
        // The session is stored only after connect is called; the teardown in connectionFailed
        // clears it again.
        activeSession.connect(serverUrl!!, streamKey!!, streamName, sslPemPathOverride)
        session = activeSession
    }

    /**
     * Position of targetBitrate inside the adaptive range, clamped to 0..1 before
     * VideoBitrateQuality.create maps it. With min 1,000,000, max 5,000,000 and target 3,000,000
     * the value is 0.5.
     */
    override val videoBitrateQuality: VideoBitrateQuality
        get() {
            val pressure = min(maxVideoBitrate, max(minVideoBitrate, targetBitrate)).toDouble()
            val latencyGap = (pressure - minVideoBitrate) / (maxVideoBitrate - minVideoBitrate).toDouble()
            return VideoBitrateQuality.create(latencyGap)
        }

    /**
     * Each branch ends in success or failure. For Facebook this happens inside the createLiveVideo
     * callbacks, so it comes after this method returns if the request completes asynchronously.
     */
    override fun setup(
        projectInfo: ProjectInfo,
        success: () -> Unit,
        failure: (ApiError.RtmpStreamSetupError) -> Unit,
        publishStart: () -> Unit,
        publishFinish: () -> Unit
    ) {
        when (val streamTarget = projectInfo.target) {
            is StreamingTarget.YouTube -> {
                val key = streamTarget.streamKey.trim()
                if (key.isEmpty()) {
                    failure.invoke(ApiError.RtmpStreamSetupError.YouTubeStreamKeyMissing)
                    analytics.trackError("YouTube Stream Key is missing")
                } else {
                    // YouTube uses a fixed ingest URL; only the trimmed key comes from the target.
                    serverUrl = "rtmp://a.rtmp.youtube.com/live2"
                    streamKey = key
                    if (setupEncoders(projectInfo)) {
                        setupRecorder(projectInfo)
                        success.invoke()
                    } else {
                        failure.invoke(ApiError.RtmpStreamSetupError.InternalError)
                    }
                }
            }
            is StreamingTarget.Facebook -> {
                if (!facebookConnector.isLoggedIn()) {
                    failure.invoke(ApiError.RtmpStreamSetupError.FacebookNotLoggedIn)
                    analytics.trackError("Facebook Login required")
                    return
                }
                // A Page post also needs a page access token; any other post target needs only the
                // post target and target token.
                if (streamTarget.postTarget == null || streamTarget.targetToken == null || (streamTarget.postTarget == StreamingTarget.Facebook.PostTarget.Page && streamTarget.pageAccessToken == null)) {
                    failure.invoke(ApiError.RtmpStreamSetupError.FacebookTargetMissing)
                    analytics.trackError("FaceBook Target is missing")
                    return
                }
                // publishStart and publishFinish wrap the live-video request, and publishFinish
                // runs before success or failure in both callbacks.
                publishStart.invoke()
                facebookConnector.createLiveVideo(
                    streamingTarget = streamTarget,
                    onSuccess = { id, url, key ->
                        publishFinish.invoke()
                        publishId = id
                        serverUrl = url
                        streamKey = key
                        if (setupEncoders(projectInfo)) {
                            setupRecorder(projectInfo)
                            success.invoke()
                        } else {
                            failure.invoke(ApiError.RtmpStreamSetupError.InternalError)
                        }
                    },
                    onFailure = { message ->
                        publishFinish.invoke()
                        failure.invoke(ApiError.RtmpStreamSetupError.FacebookPublishFailed)
                        analytics.trackError("Facebook Stream start error: $message")
                    }
                )
            }
            is StreamingTarget.AuthTarget -> {
                // A missing key becomes empty through orEmpty and so fails the same check as a
                // blank one.
                val key = streamTarget.streamKey.orEmpty().trim()
                val url = streamTarget.rtmpUrl.trim()
                if (key.isEmpty() || url.isEmpty()) {
                    failure.invoke(ApiError.RtmpStreamSetupError.CustomServerDataIncomplete)
                    analytics.trackError("Custom RTMP Server Key or URL is missing")
                } else {
                    serverUrl = url
                    streamKey = key
                    // username and password are passed unchanged to connect as the stream name and
                    // its last argument.
                    streamName = streamTarget.username
                    sslPemPathOverride = streamTarget.password
                    if (setupEncoders(projectInfo)) {
                        setupRecorder(projectInfo)
                        success.invoke()
                    } else {
                        failure.invoke(ApiError.RtmpStreamSetupError.InternalError)
                    }
                }
            }
            is StreamingTarget.Disabled -> {
                // Clearing the URL sends startStreaming down its local-recording-only path.
                serverUrl = null
                streamKey = null
                if (setupEncoders(projectInfo)) {
                    setupRecorder(projectInfo)
                    success.invoke()
                } else {
                    failure.invoke(ApiError.RtmpStreamSetupError.InternalError)
                }
            }
        }
    }

    /**
     * Tears down first, then for a Facebook broadcast calls postToGroup with the saved id.
     * publishId is cleared right away, without waiting for the callbacks. Returns teardown's
     * result.
     */
    override fun stop(unpublishStart: () -> Unit, unpublishFinish: () -> Unit): Boolean {
        val result = teardown()
        if (publishId != null) {
            unpublishStart.invoke()
            facebookConnector.postToGroup(
                groupId = publishId!!,
                onSuccess = {
                    unpublishFinish.invoke()
                },
                onFailure = { message ->
                    loggerOld.error(message)
                    unpublishFinish.invoke()
                }
            )
            publishId = null
        }
        return result
    }

    /**
     * Steps in order: clear the audio sink's listener, release the encoder, move the session
     * toward disconnecting, then stop the recorder. Returns true only when a recorder existed and
     * its stopRecording returned non-null.
     */
    fun teardown(): Boolean {
        rtmpAudioSink.listener = null
        encoder?.release()
        encoder = null
        session?.let {
            // Idle and already Disconnecting sessions are left as they are, so repeated teardowns
            // do not set the state again.
            if (it.state != RTMPSession.State.Idle && it.state != RTMPSession.State.Disconnecting) {
                it.state = RTMPSession.State.Disconnecting
            }
        }
        session = null
        val discarded = recorder?.stopRecording()?.also { loggerOld.log("Local recording finished: $it") } != null
        recorder = null
        return discarded
    }

    /**
     * Notifies the listener only on a real change, passing the current target bitrate and quality.
     */
    fun setCongested(value: Boolean) {
        if (congested == value) return
        congested = value
        val listener = bitrateListener ?: return
        listener.invoke(targetBitrate, videoBitrateQuality, congested)
    }

    /**
     * Discards the previous encoder and configs and builds a new EncoderSession. Video and audio
     * are configured separately; the method returns false unless both succeed, and only then does
     * the session become the active encoder.
     */
    fun setupEncoders(projectInfo: ProjectInfo): Boolean {
        rtmpAudioSink.listener = null
        encoder?.release()
        encoder = null
        streamConfig = null
        muxer = null
        val encoderSession = EncoderSession()
        if (encoderSession.configureVideo(
                projectInfo.videoWidth,
                projectInfo.videoHeight,
                projectInfo.fps,
                projectInfo.videoBitrate,
                projectInfo.orientation
            )
        ) {
            streamConfig = VideoStreamDescriptor(
                projectInfo.videoWidth,
                projectInfo.videoHeight,
                projectInfo.videoBitrate,
                projectInfo.fps.toDouble()
            )
            // SPS/PPS go to the session and formats and samples go to the recorder. Each sample is
            // also packed for RTMP once the session is running and its audio metadata has been
            // sent.
            encoderSession.videoHandler = VideoEncoderEventHandler(
                spsPpsSet = { sps, pps ->
                    session?.apply {
                        // Stores SPS/PPS without their Annex-B start codes.
                        val spsOffset = startCodeLength(sps)
                        // Copying starts after the start code, and the source is rewound
                        // afterwards so the encoder's buffer is left at position 0.
                        spsBuffer = ByteBuffer.allocate(sps.rewind().limit() - spsOffset).also {
                            sps.position(spsOffset)
                            it.put(sps)
                            it.flip()
                            sps.rewind()
                        }
                        val ppsOffset = startCodeLength(pps)
                        ppsBuffer = ByteBuffer.allocate(pps.rewind().limit() - ppsOffset).also {
                            pps.position(ppsOffset)
                            it.put(pps)
                            it.flip()
                            pps.rewind()
                        }
                        loggerOld.log("SPS/PPS data set")
                        // Audio header fields are filled here too; samplingFrequencyIndex is the
                        // position of the configured rate in sampleRates, or -1 if it is not
                        // listed.
                        audioObjectType = RTMPSession.AudioObjectType.AAC_LC.getValue()
                        samplingFrequencyIndex = sampleRates.indexOf(audioConfig.sampleRate)
                        channelConfig = if (audioConfig.stereo) 2 else 1
                    }
                    sps.rewind()
                    pps.rewind()
                },
                videoFormatSet = { mediaFormat ->
                    recorder?.videoFormat = mediaFormat
                },
                gotVideoData = { buffer, info ->
                    recorder?.writeVideoSample(buffer, info)
                    session?.let { rtmp ->
                        if (rtmp.state != RTMPSession.State.Running || !rtmp.audioMetaSent) {
                            return@let
                        }
                        val dataOffset = rtmp.startCodeLength(buffer)
                        val sampleLength = buffer.limit() - dataOffset
                        // NAL unit type 5 is an IDR slice.
                        val isKeyFrame = (buffer[dataOffset].toInt() and 0x1f) == 5 ||
                            info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME
                        // Until the first key frame, non-key frames are skipped without being
                        // counted.
                        if (rtmp.ready || isKeyFrame) {
                            // The video queue holds at most frameRate × 10 entries, for example
                            // 300 at 30 fps. A frame arriving at the cap is dropped, counted
                            // through videoKeyFrameCount and droppedVideoBytes, and a stats sample
                            // is taken.
                            val videoAllowed = rtmp.queue.videoQueue.size < (rtmp.queue.frameRate * 10.0).toInt()
                            if (!videoAllowed) {
                                rtmp.queue.videoKeyFrameCount++
                                rtmp.queue.droppedVideoBytes += sampleLength.toLong()
                                rtmp.queue.sample()
                            }
                            if (videoAllowed) {
                                val timestampMs = info.presentationTimeUs / 1000
                                // The first accepted key frame becomes the time origin, so its
                                // delta is 0 and later deltas are measured from it.
                                if (!rtmp.ready && isKeyFrame) {
                                    rtmp.timestamp = timestampMs
                                    rtmp.ready = true
                                }
                                var delta = (timestampMs - rtmp.timestamp).toInt()
                                // A timestamp earlier than the origin is logged and sent with
                                // delta 0 instead of a negative value.
                                if (delta < 0) {
                                    rtmp.loggerOld.error("ERR: absTime regressed (pts=$timestampMs)!")
                                    delta = 0
                                }
                                buffer.position(dataOffset)
                                // The 16 bytes of fixed header written below and the 4-byte NAL
                                // length come before the NAL data.
                                val frameLength = sampleLength + 4 + 16
                                if (BufferPool.instance == null) {
                                    BufferPool.instance = BufferPool(true)
                                }
                                val pool = BufferPool.instance!!
                                val pooledBuffer = pool.obtain(frameLength + 4)
                                if (BufferPool.instance == null) {
                                    BufferPool.instance = BufferPool(true)
                                }
                                val frame = AMFBuffer(BaseFrame(pooledBuffer, BufferPool.instance!!))
                                // Header layout: type byte, a zero 3-byte field, the delta's low
                                // 24 bits, its bits 24 to 30, and three zero bytes. After the mark
                                // comes the FLV AVC video tag: 0x17 for a key frame or 0x27
                                // otherwise, packet type 1, zero composition time, then NAL length
                                // and payload.
                                frame.put(AMFBuffer.PacketType.Video.getValue(), 1)
                                frame.putMedium(0)
                                frame.putMedium(delta)
                                frame.put((delta shr 24 and 0x7F).toByte(), 1)
                                frame.put(0, 3)
                                frame.mark()
                                frame.put((if (isKeyFrame) 0x17 else 0x27).toByte(), 1)
                                frame.put(1, 1)
                                frame.putMedium(0)
                                frame.putInt(sampleLength)
                                frame.putBuffer(buffer)
                                frame.finish()
                                val queue = rtmp.queue
                                val size = frame.size()
                                // Added under the queue's lock, the same lock the audio path
                                // takes.
                                synchronized(queue) {
                                    queue.videoQueue.add(
                                        StreamStats.AVBuffer(
                                            frame,
                                            delta,
                                            size,
                                            false,
                                            isKeyFrame
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            )
            // Bounds are reset only when video is configured. A project bitrate of 5,000,000 gives
            // a floor of 1,000,000, and both target and current start at the full rate.
            maxVideoBitrate = projectInfo.videoBitrate
            minVideoBitrate = (projectInfo.videoBitrate * 0.2).toInt()
            currentVideoBitrate = projectInfo.videoBitrate
            targetBitrate = projectInfo.videoBitrate
        }
        val audioBitrate = projectInfo.audioBitrate
        if (encoderSession.configureAudio(audioBitrate, 4096)) {
            muxer = AudioConfig(audioBitrate)
            encoderSession.audioHandler = AudioEncoderEventHandler(
                audioFormatSet = { mediaFormat ->
                    recorder?.audioFormat = mediaFormat
                },
                gotAudioData = { aacBuffer, info ->
                    recorder?.writeAudioSample(aacBuffer, info)
                    session?.apply {
                        val absTime = info.presentationTimeUs

                        if (state == RTMPSession.State.Running && audioMetaSent) {
                            val sampleLength = aacBuffer.limit()
                            // headerLen is used only for the dropped-byte count.
                            val headerLen = sampleLength + 17
                            // Audio may queue twice as many entries as video, for example 600 at
                            // 30 fps. Overflow is counted through audioKeyFrameCount and
                            // droppedAudioBytes, with no stats sample taken.
                            val audioAllowed = queue.audioQueue.size < (queue.frameRate * 10.0 * 2.0).toInt()
                            if (!audioAllowed) {
                                queue.audioKeyFrameCount++
                                queue.droppedAudioBytes += headerLen.toLong()
                            }
                            if (audioAllowed) {
                                val timestampMs = absTime / 1000
                                // Audio waits for the video key frame that sets the time origin;
                                // samples with negative or earlier timestamps are discarded
                                // without being counted.
                                if (ready && timestampMs >= 0 && timestampMs >= timestamp) {
                                    val delta = (timestampMs - timestamp).toInt()
                                    val packet = AMFBuffer.Factory.createAudioPacket(sampleLength, delta, false)
                                    packet.putBuffer(aacBuffer)
                                    packet.finish()
                                    val size = packet.size()
                                    synchronized(queue) {
                                        queue.audioQueue.add(StreamStats.AVBuffer(packet, delta, size, true, false))
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
        // If either configuration failed, encoder stays null and the new EncoderSession is not
        // kept.
        if (streamConfig == null || muxer == null) {
            return false
        }
        encoder = encoderSession
        return true
    }

    /**
     * Any running recording is stopped; a new recorder exists only when the project asks for local
     * recording.
     */
    fun setupRecorder(projectInfo: ProjectInfo) {
        recorder?.stopRecording()
        recorder = null
        if (projectInfo.localRecord != null) {
            recorder = DefaultRecorder()
        }
    }

    /**
     * Connects the audio sink to the audio codec, then clears lastTimestampUs to -1 and flushes
     * each enabled codec, so encoding resumes from a clean state.
     */
    fun pauseEncoders() {
        rtmpAudioSink.listener = encoder?.audioCodec
        encoder?.let { encoderSession ->
            if (encoderSession.videoEnabled) {
                encoderSession.videoCodec?.apply {
                    lastTimestampUs = -1
                    flush()
                }
            }
        }
        encoder?.let { encoderSession ->
            if (encoderSession.audioEnabled) {
                encoderSession.audioCodec?.apply {
                    lastTimestampUs = -1
                    flush()
                }
            }
        }
    }

    /**
     * Does nothing without a recorder. An IOException from building or preparing the VideoRecorder
     * is printed and recording is not prepared; other exceptions propagate.
     */
    fun startLocalRecording() {
        if (recorder != null) {
            try {
                val videoRecorder = VideoRecorder(context)
                recorder?.prepare(videoRecorder)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Passing null removes the listener; setCongested and the queue handler then skip their
     * notifications.
     */
    override fun setBitrateListener(listener: ((Int, VideoBitrateQuality, Boolean) -> Unit)?) {
        bitrateListener = listener
    }
}
