/*
 * Creates, caches and releases the streaming sources (local video, image, local camera and remote
 * camera), keyed by source id, and owns one audio system that is built only when first needed.
 * createSource returns the cached source for an id before building anything. It stores only
 * non-null results, so a failed URI resolution or a missing remote descriptor can be retried on a
 * later call. Sources that produce audio get named feeds into the shared mixer. The constructor
 * registers this manager with the remote server.
 */
package domain.streaming

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.camera2.CameraManager
import android.net.Uri
import network.RemoteServer
import domain.model.SourceInfo
import domain.source.AudioSource
import domain.source.NoOpAudioSource
import domain.source.PlayoutSink
import domain.source.Source
import domain.source.SourceApi
import domain.streaming.source.audio.AudioHelperImpl
import domain.streaming.source.audio.AudioSystem
import domain.streaming.source.audio.RtmpAudioSink
import domain.streaming.source.audio.destroy
import domain.streaming.source.localcamera.LocalCameraSource
import domain.streaming.source.remotecamera.RemoteCameraSource
import domain.streaming.source.remotecamera.RemoteServerCallback
import framework.logger.Logger
import images.ImageSource
import uris.UriResolver
import localvideo.FileVideoSource
import java.util.HashMap

class DefaultSourceManager(
    private val context: Context,
    private val rtmpAudioSink: RtmpAudioSink,
    private val remoteServer: RemoteServer,
    private val loggerOld: Logger
) : SourceApi {
    /**
     * One source per id; this map owns each source until removeSource or release calls its
     * release.
     */
    private val sources = HashMap<String, Source>()
    private var audioSystem: AudioSystem? = null

    init {
        remoteServer.setSourceManager(this)
    }

    override fun release() {
        // Sources are released before the audio system is destroyed.
        sources.forEach { (_, source) -> source.release() }
        sources.clear()
        audioSystem?.destroy()
        // Clearing the field makes the next getAudioSystem call build a new instance instead of
        // returning the destroyed one.
        audioSystem = null
    }

    /**
     * Reading this creates the audio system if none exists yet.
     */
    override val microphone: AudioSource
        get() = getAudioSystem().localMicrophone.value

    override fun createSource(
        sourceInfo: SourceInfo,
        width: Int,
        height: Int
    ): Source? {
        // An existing source is returned as it is, even when width and height differ from those it
        // was built with.
        sources[sourceInfo.id]?.let { return it }

        // Any SourceInfo subtype not handled here throws IllegalStateException.
        val source: Source? = when (sourceInfo) {
            is SourceInfo.LocalVideo -> {
                // When the URI cannot be resolved this yields null, and nothing is cached.
                resolveUri(sourceInfo.uri)?.let { uri ->
                    FileVideoSource(
                        uri,
                        context,
                        width,
                        height,
                        AudioHelperImpl(
                            getAudioSystem().mixer,
                            "local-video"
                        ),
                        loggerOld,
                        sourceInfo.id
                    )
                }
            }
            is SourceInfo.LocalImage -> {
                resolveUri(sourceInfo.uri)?.let { uri ->
                    ImageSource(uri, context, width, height, sourceInfo.id)
                }
            }
            is SourceInfo.LocalCamera -> {
                // The portrait flag is read once, when the source is built. Without RECORD_AUDIO
                // permission the camera gets the silent NoOpAudioSource, and this branch does not
                // read microphone, so it does not create the audio system.
                LocalCameraSource(
                    context.getSystemService(Context.CAMERA_SERVICE) as CameraManager,
                    context,
                    width,
                    height,
                    context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
                    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) microphone else NoOpAudioSource,
                    loggerOld,
                    sourceInfo.id
                )
            }
            is SourceInfo.RemoteCamera -> {
                // A remote camera is built only if the remote server already holds a descriptor
                // for this id; otherwise the result is null.
                val descriptor = remoteServer.getDescriptor(sourceInfo.id)

                if (descriptor != null) {
                    RemoteCameraSource(
                        context,
                        descriptor,
                        width,
                        height,
                        RemoteServerCallback(remoteServer, sourceInfo.id),
                        AudioHelperImpl(
                            getAudioSystem().mixer,
                            "remote-camera"
                        ),
                        loggerOld,
                        sourceInfo.id
                    )
                } else null
            }
            else -> throw IllegalStateException()
        }

        if (source != null) {
            sources[sourceInfo.id] = source
        }
        return source
    }

    override val audio: AudioSource
        get() = getAudioSystem().masterMix

    override val mixer: PlayoutSink
        get() = getAudioSystem().playoutSink

    private fun getAudioSystem(): AudioSystem {
        // Builds the audio system on the first call and stores it; later calls return that same
        // instance until release clears it.
        return audioSystem ?: AudioSystem(
            rtmpAudioSink,
            loggerOld
        ).also { audioSystem = it }
    }

    private fun resolveUri(uri: String?): Uri? {
        // Gives the resolved uri only when the resolver reports success; otherwise null.
        return UriResolver(context, uri, loggerOld).takeIf { it.isResolved() }?.uri
    }

    override fun removeSource(sourceId: String) {
        // Unknown ids are ignored; a known source is removed from the map and then released.
        sources.remove(sourceId)?.release()
    }

    /**
     * Only looks up the map and never creates a source.
     */
    override fun getSource(sourceId: String): Source? {
        return sources[sourceId]
    }
}
