/*
 * Groups the streaming objects the app uses. It keeps the given source manager, remote server and
 * API config, and builds a layer cache, a remote client and an RTMP client from the context,
 * services and logger factory passed in. Each client gets a logger created for its own interface
 * type. Properties are initialized in declaration order, so all three objects exist once the
 * constructor returns.
 */
package domain.streaming

import android.content.Context
import network.ApiConfig
import network.RemoteClientApi
import network.RemoteServer
import network.RtmpStreamClient
import domain.services.DeviceStorage
import domain.services.FacebookService
import domain.source.SourceApi
import domain.streaming.source.audio.RtmpAudioSink
import framework.logger.LoggerFactory
import tracking.AnalyticsTracker

class StreamingComponents(
    context: Context,
    facebookConnector: FacebookService,
    storageSpace: DeviceStorage,
    loggerFactory: LoggerFactory,
    analytics: AnalyticsTracker,
    val sourceManager: SourceApi,
    rtmpAudioSink: RtmpAudioSink,
    val remoteServer: RemoteServer,
    val recngoApi: ApiConfig
) {
    val layerSourceCache = LayerSourceCache(context)
    val remoteClient =
        DefaultRemoteClient(context, loggerFactory.create(RemoteClientApi::class.java), storageSpace, analytics)
    val rtmpClient = DefaultRtmpStreamClient(
        context,
        facebookConnector,
        rtmpAudioSink,
        loggerFactory.create(RtmpStreamClient::class.java),
        analytics
    )

    companion object {
        // @JvmField lets Java code read ports as a static field without a getter. The list holds
        // twelve ports in four groups of three consecutive numbers.
        @JvmField
        val ports = listOf(
            31355,
            31356,
            31357,
            21355,
            21356,
            21357,
            11355,
            11356,
            11357,
            3355,
            3356,
            3357
        )
    }
}
