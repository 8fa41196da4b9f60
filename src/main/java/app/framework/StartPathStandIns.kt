package app.framework

import android.annotation.SuppressLint
import android.app.Application
import cache.AppCache
import domain.services.DeviceStorage
import domain.services.DeviceStorageInfo
import domain.services.FacebookService
import domain.services.StoreManagerApi
import domain.source.SourceApi
import domain.streaming.StreamingComponents
import domain.streaming.source.audio.RtmpAudioSink
import framework.logger.LoggerFactory
import layers.LayerProvider
import network.ApiConfig
import network.RemoteClientApi
import network.RemoteServer
import network.RtmpStreamClient
import tracking.AnalyticsTracker
import utils.UserPreferences

/*
 * Projects branch only: stand-ins for the lead's DI.kt and FrameworkServices.kt, which stay excluded
 * here while the lead makes the start path compile. Same names, parameters and work as those files,
 * with the types the tree now declares; delete this file when the originals come in.
 */

@SuppressLint("StaticFieldLeak")
class DI {
    companion object {
        lateinit var framework: FrameworkServices

        fun initialize(context: Application, logger: LoggerFactory, storeManager: StoreManagerApi, analytics: AnalyticsTracker, sourceApi: SourceApi, playbackBehavior: RtmpAudioSink, audioObserver: RemoteServer, appCache: AppCache, facebookConnector: FacebookService, apiConfig: ApiConfig, cloudMessageHandler: CloudMessageHandler, settings: UserPreferences) {
            val deviceStorageApi = DeviceStorageInfo(context, logger.forClass(DeviceStorage::class.java))
            val streamingDI = StreamingComponents(context, facebookConnector, deviceStorageApi, logger, analytics, sourceApi, playbackBehavior, audioObserver, apiConfig)
            framework = FrameworkServices(apiConfig, streamingDI.sourceManager, streamingDI.layerSourceCache, facebookConnector, storeManager, deviceStorageApi, audioObserver, streamingDI.remoteClient, streamingDI.rtmpClient, appCache, logger, analytics, cloudMessageHandler, settings)
            framework.cache.sessionData().load { sessionData ->
                if (sessionData != null) {
                    settings.setUserToken(sessionData.token)
                    settings.setUserEmail(sessionData.email)
                    settings.setUserStripeId(sessionData.stripeId)
                }
                framework.cache.sessionData().save(null)
            }
            settings.getUserStripeId()?.let {
                framework.storeManager.logIn(it, null)
            }
        }
    }
}

class FrameworkServices(
    val api: ApiConfig,
    val sources: SourceApi,
    val layers: LayerProvider,
    val facebookConnector: FacebookService,
    val storeManager: StoreManagerApi,
    val storageSpace: DeviceStorage,
    val remoteServer: RemoteServer,
    val remoteClient: RemoteClientApi,
    val rtmpClient: RtmpStreamClient,
    val cache: AppCache,
    val logger: LoggerFactory,
    val analytics: AnalyticsTracker,
    val cloudMessageHandler: CloudMessageHandler,
    val settings: UserPreferences
)
