/*
 * Runs a TCP server for remote cameras and keeps one RemoteCameraSourceDescriptor per connected
 * client id. Each socket's frames go through onPayload, whose path depends on the descriptor's
 * state. While the state is not AUTHENTICATED, only the first HANDSHAKE metadata message is used,
 * to fill sourceInfo, battery level and cameras, followed by onAuthenticated. Once AUTHENTICATED,
 * metadata frames are parsed into RemoteMessage values for onMessage and media packets are passed
 * to onFrames in batches. The descriptors map and the listener lists are shared with the
 * TCPServer's per-client threads; start must run before sendMessage can send anything.
 */
package domain.streaming.source.remotecamera.network

import com.google.gson.Gson
import domain.model.SourceInfo
import domain.source.CameraSource
import domain.streaming.source.remotecamera.RemoteCameraSourceDescriptor
import domain.streaming.source.remotecamera.codec.AVFrame
import domain.streaming.source.remotecamera.codec.AVFrame.FrameType
import domain.streaming.source.remotecamera.network.model.RemoteMessage
import domain.streaming.source.remotecamera.network.model.VideoSourceDescriptor

class RemoteCameraSourceServer {

    private var server: TCPServer<List<AVFrame>, AVFrameChannel>? = null

    /**
     * Keyed by the TCPServer client id. An entry is created on connect with state UNKNOWN and
     * empty info, and removed on disconnect.
     */
    val descriptors = mutableMapOf<Int, RemoteCameraSourceDescriptor>()

    val connectedListeners =
        mutableListOf<((RemoteCameraSourceDescriptor) -> Unit)?>()

    private val disconnectedListeners =
        mutableListOf<((RemoteCameraSourceDescriptor) -> Unit)?>()

    var onAuthenticated: ((Int) -> Unit)? = null
    var onDisconnected: ((Int) -> Unit)? = null
    var onFrames: ((Int, List<AVFrame>) -> Unit)? = null
    var onMessage: ((Int, RemoteMessage) -> Unit)? = null

    /**
     * Linear scan that returns the first client whose handshake-derived sourceInfo id equals
     * sourceId. Clients that have not yet handshaken have a null sourceInfo, so they never match.
     */
    fun findClientIdBySourceId(sourceId: String): Int? {
        return descriptors.entries.find {
            it.value.sourceInfo?.id == sourceId
        }?.key
    }

    fun getDescriptor(id: Int): RemoteCameraSourceDescriptor? {
        return descriptors[id]
    }

    /**
     * Null listeners are still added to the lists and skipped at call time by ?.invoke. The
     * returned function removes one equal entry from each list, so a lambda registered twice needs
     * two unsubscribes.
     */
    fun observeClients(
        connected: ((RemoteCameraSourceDescriptor) -> Unit)?,
        disconnected: ((RemoteCameraSourceDescriptor) -> Unit)?
    ): () -> Unit {

        connectedListeners.add(connected)
        disconnectedListeners.add(disconnected)

        return {
            if (connected != null) {
                connectedListeners.remove(connected)
            }
            if (disconnected != null) {
                disconnectedListeners.remove(disconnected)
            }
        }
    }

    var running = false

    fun sendMessage(id: Int, message: RemoteMessage) {

        if (!running) return

        // The JSON bytes go into a single METADATA frame sized to their length, the same form the
        // receive path decodes with RemoteMessage.parse. The frame is released even when id has no
        // client and nothing is sent.
        val data = Gson().toJson(message).toByteArray()
        val encoded = AVFrame(FrameType.METADATA, data.size, 1, 0)
        encoded.buffer?.put(data)
        server?.clients?.get(id)?.send(listOf(encoded))
        encoded.release()
    }

    fun start(port: Int) {

        // Any previous server is stopped first, so a restart leaves only one listening socket
        // wired to these callbacks.
        stop()

        server = TCPServer<List<AVFrame>, AVFrameChannel>(port).apply {

            onConnected = { id ->

                descriptors[id] = RemoteCameraSourceDescriptor(
                    id = id,
                    state = RemoteCameraSourceDescriptor.State.UNKNOWN,
                    sourceInfo = null,
                    projectInfo = null,
                    streamInfo = null,
                    batteryLevel = 0f,
                    cameras = emptyList()
                )
            }

            // The outer onDisconnected fires before the descriptor is removed, so handlers can
            // still read it with getDescriptor(id). Disconnected listeners run only if a
            // descriptor existed.
            onDisconnected = { id ->
                this@RemoteCameraSourceServer.onDisconnected?.invoke(id)
                descriptors.remove(id)?.let { descriptor ->
                    disconnectedListeners.forEach {
                        it?.invoke(descriptor)
                    }
                }
            }

            // Payloads from ids without a descriptor are ignored.
            onPayload = { id, payload ->

                getDescriptor(id)?.let { descriptor ->

                    if (descriptor.state == RemoteCameraSourceDescriptor.State.AUTHENTICATED) {

                        val metadata = arrayListOf<AVFrame>()
                        val content = arrayListOf<AVFrame>()

                        // Packets are sorted by type. Any type that is neither METADATA nor one of
                        // the listed media types is dropped.
                        for (packet in payload) {

                            if (packet.type == FrameType.METADATA) {
                                metadata += packet
                            }

                            if (packet.type == FrameType.VIDEO_SPS_PACKET ||
                                packet.type == FrameType.VIDEO_PPS_PACKET ||
                                packet.type == FrameType.VIDEO_FRAME_PACKET ||
                                packet.type == FrameType.VIDEO_KEYFRAME_PACKET ||
                                packet.type == FrameType.AUDIO_PACKET
                            ) {
                                content += packet
                            }
                        }

                        for (meta in metadata) {
                            val message = try {
                                // The text is decoded from the buffer's backing array between 0
                                // and limit. A failed parse is printed and skips only that one
                                // message.
                                meta.buffer?.let {
                                    val content = String(it.array(), 0, it.limit())
                                    RemoteMessage.parse(content)
                                }
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                null
                            }
                            message?.let { message ->
                                onMessage?.invoke(descriptor.id, message)
                            }
                        }

                        // onFrames is not called for a batch that held only metadata.
                        if (content.size > 0) {
                            onFrames?.invoke(descriptor.id, content)
                        }

                    } else {

                        // Until authenticated, only the first handshake message is processed
                        try {

                            // Non-metadata frames and other commands are skipped, and break stops
                            // at the first handshake. An exception aborts the rest of the payload.
                            for (frame in payload) {

                                if (frame.type != FrameType.METADATA) continue

                                val array = frame.buffer ?: continue

                                val content = String(array.array(), 0, array.limit())
                                val message = RemoteMessage.parse(content)

                                if (message.command != RemoteMessage.Command.HANDSHAKE) continue

                                val params = message.handshakeParameters
                                descriptor.sourceInfo = SourceInfo.RemoteCamera(
                                    params.clientId,
                                    params.clientName
                                )

                                descriptor.batteryLevel = params.batteryLevel

                                descriptor.cameras = params.capabilities.videoSources.map { camera ->

                                    val androidValue = when (camera.facing) {
                                        VideoSourceDescriptor.CameraFacing.FRONT -> 0
                                        VideoSourceDescriptor.CameraFacing.EXTERNAL -> 2
                                        else -> 1
                                    }

                                    val facingAndroid = CameraSource.CameraFacing.values().find {
                                        it.androidCameraFacing == androidValue
                                    }

                                    if (facingAndroid != null) RemoteCameraSourceDescriptor.CameraDeviceDescriptor(
                                        id = camera.uniqueDeviceId,
                                        facing = facingAndroid,
                                        name = camera.name
                                    ) else null
                                }.filterNotNull()

                                // Called only after sourceInfo, batteryLevel and cameras have been
                                // filled from the handshake.
                                onAuthenticated?.invoke(descriptor.id)

                                break
                            }

                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }.apply {
            start()
        }

        // Set only after the TCPServer has started. If opening the socket throws, the flag stays
        // false because stop() cleared it.
        running = true
    }

    fun stop() {

        running = false

        server?.run {
            stop()
        }
        // The stopped server's accept and client threads read these properties when they fire, so
        // later events no longer reach this object.
        server?.onConnected = null
        server?.onDisconnected = null
        server?.onPayload = null
        server = null
    }
}
