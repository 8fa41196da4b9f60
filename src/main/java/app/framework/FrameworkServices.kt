/*
 * Holds the services built by DI.initialize in one container, so the rest of the app reaches them
 * through DI.framework.
 */
package app.framework

import cache.AppCache
import domain.services.DeviceStorage
import domain.services.FacebookService
import domain.services.StoreManagerApi
import domain.source.SourceApi
import framework.logger.LoggerFactory
import layers.LayerProvider
import network.ApiConfig
import network.RemoteClientApi
import network.RemoteServer
import network.RtmpClient
import tracking.AnalyticsTracker
import utils.UserPreferences

/**
 * Every property is a val fixed at construction; sources, layers, remoteClient and rtmpClient come
 * from the streaming components, and the rest are passed straight through by DI.initialize.
 */
class FrameworkServices(
        val api: ApiConfig,
        val sources: SourceApi,
        val layers: LayerProvider,
        val facebookConnector: FacebookService,
        val storeManager: StoreManagerApi,
        val storageSpace: DeviceStorage,
        val remoteServer: RemoteServer,
        val remoteClient: RemoteClientApi,
        val rtmpClient: RtmpClient,
        val cache: AppCache,
        val logger: LoggerFactory,
        val analytics: AnalyticsTracker,
        val cloudMessageHandler: CloudMessageHandler,
        val settings: UserPreferences
)
