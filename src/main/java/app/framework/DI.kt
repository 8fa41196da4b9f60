/*
 * Builds the app's shared services once at startup and exposes them through the static framework
 * field. initialize creates the device storage info, passes it into the streaming components,
 * takes the source, layer and client objects from those, and bundles everything into
 * FrameworkServices. It then moves any cached session data into the user settings. Finally it logs
 * into the store when a stripe id is set.
 */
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
import network.ApiConfig
import network.RemoteServer
import tracking.AnalyticsTracker
import utils.UserPreferences

@SuppressLint("StaticFieldLeak")
class DI {

    companion object {

        /**
         * Reading this before initialize has run throws UninitializedPropertyAccessException.
         */
        lateinit var framework: FrameworkServices

        fun initialize (context: Application, logger: LoggerFactory, storeManager: StoreManagerApi, analytics: AnalyticsTracker, sourceApi: SourceApi, playbackBehavior: RtmpAudioSink, audioObserver: RemoteServer, appCache: AppCache, facebookConnector: FacebookService, apiConfig: ApiConfig, cloudMessageHandler: CloudMessageHandler, settings: UserPreferences) {

            val deviceStorageApi = DeviceStorageInfo(context, logger.forClass(DeviceStorage::class.java))
            val streamingDI = StreamingComponents(context, facebookConnector, deviceStorageApi, logger, analytics, sourceApi, playbackBehavior, audioObserver, apiConfig)

            val sources = streamingDI.sourceManager
            val layers  = streamingDI.layerSourceCache
            val remoteClient = streamingDI.remoteClient
            val rtmpClient = streamingDI.rtmpClient

            // framework must be set before the cache load below, because that callback reaches the
            // cache through this field.
            framework = FrameworkServices(apiConfig, sources, layers, facebookConnector, storeManager, deviceStorageApi, audioObserver, remoteClient, rtmpClient, appCache, logger, analytics, cloudMessageHandler, settings)

            // Copies cached session data into the settings, then clears the cached entry.
            framework.cache.sessionData().load { sessionData ->
                if (sessionData != null) {
                    settings.setUserToken(sessionData.token)
                    settings.setUserEmail(sessionData.email)
                    settings.setUserStripeId(sessionData.stripeId)
                }
                // Runs whether or not session data was found, so the cache entry is emptied either
                // way.
                framework.cache.sessionData().save(null)
            }

            settings.getUserStripeId()?.let {
                framework.storeManager.logIn(it, null)
            }
        }
    }
}
