/*
 * Sets up the Koin dependency graph for the app. A no-op logger factory supplies per-class
 * loggers, and a Gson instance with a custom adapter factory sits alongside three JSON type
 * converters. Those converters are registered on the Room database, which is built eagerly. The
 * database provides the project DAO and data source that later bindings consume. Services, view
 * models and caches then resolve their constructor arguments by type from these definitions.
 */
package app.navigation

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import domain.cache.db.json.JsonAdapterFactory
import domain.cache.db.model.AppDatabase
import domain.cache.db.model.LayerJsonConverter
import domain.cache.db.model.ProjectDataSource
import domain.cache.db.model.ProjectJsonConverter
import domain.cache.db.model.SourceJsonConverter
import domain.services.DefaultFacebookConnector
import domain.services.DefaultStoreManager
import domain.services.ClipboardApi
import domain.services.FacebookService
import domain.services.LayerOrientationHolder
import domain.services.StoreManagerApi
import domain.source.SourceApi
import domain.streaming.DefaultRemoteServer
import domain.streaming.DefaultSourceManager
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import domain.streaming.source.audio.RtmpAudioSink
import app.framework.CloudMessageHandler
import app.framework.DefaultRecngoApi
import app.framework.LayerStateChecker
import app.screen.master.MasterViewModel
import app.screen.master.layers.LayerListViewModel
import app.screen.projects.projects.manager.ProjectManagerViewModel
import app.screen.welcome.RecngoApiViewModel
import app.screen.welcome.WelcomeViewModel
import framework.logger.LoggerFactory
import framework.logger.NoOpLoggerFactory
import framework.logger.Logger
import cache.AppCache
import notifications.NotificationChannelManager
import network.ApiConfig
import network.RemoteServer
import unnamed.AccountViewModel
import utils.UserPreferences
import tracking.AnalyticsTracker
import tracking.FirebaseAnalyticsTracker
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/**
 * Resolves the shared LoggerFactory from the given scope and tags the logger with the class passed
 * in. Callers here pass the bound interface, not the implementation.
 */
internal fun loggerOf(scope: Scope, clazz: KClass<*>) = scope.get<LoggerFactory>().createLogger(clazz.java)

val appModule = module {
    // Every logger in the graph, including the lazy logger() helper, comes from this factory, so
    // replacing this one binding changes logging everywhere.
    single<LoggerFactory> { NoOpLoggerFactory() }
    single<Logger> { get<LoggerFactory>().createLogger(RecngoApp::class.java) }
    single { Gson().newBuilder().registerTypeAdapterFactory(JsonAdapterFactory(get())).create() }
    // Declared as factories, so each lookup builds a fresh converter instance instead of sharing
    // one.
    factory { LayerJsonConverter(get(), get()) }
    factory { ProjectJsonConverter(get(), get()) }
    factory { SourceJsonConverter(get(), get()) }
    // createdAtStart builds the database as soon as Koin starts. The file name is the package name
    // with dots replaced by underscores, so a.b.c becomes a_b_c. The migration runs right after
    // build(), before the DAO binding can hand anything out.
    single(createdAtStart = true) {
        Room.databaseBuilder(get(), AppDatabase::class.java, get<Context>().packageName.replace(".", "_"))
            .addTypeConverter(get<LayerJsonConverter>())
            .addTypeConverter(get<ProjectJsonConverter>())
            .addTypeConverter(get<SourceJsonConverter>())
            .build().also { it.applyLayerAndSourceMigration() }
    }
    single { get<AppDatabase>().projectDao() }
    single { ProjectDataSource(get()) }
    single<AnalyticsTracker> { FirebaseAnalyticsTracker() }

    // onPropertyUserChanged is a function reference bound to the AnalyticsTracker singleton
    // resolved at this point.
    single<StoreManagerApi> {
        DefaultStoreManager(
            context = get(),
            logger = loggerOf(this, StoreManagerApi::class),
            onPropertyUserChanged = get<AnalyticsTracker>()::logPropertyUserType,
            checkGmsAvailable =  RecngoApp.gmsAvailable
        )
    }

    single<ClipboardApi> { LayerOrientationHolder(loggerOf(this, ClipboardApi::class)) }
    single<FacebookService> { DefaultFacebookConnector(loggerOf(this, FacebookService::class)) }
    single<SourceApi> { DefaultSourceManager(get(), get(), get(), loggerOf(this, SourceApi::class)) }

    single { RtmpAudioSink() }
    single<RemoteServer> { DefaultRemoteServer(loggerOf(this, RemoteServer::class)) }
    single { GenerateDemoProjectsUseCaseImpl(context = get(), projectDataSource = get()) }
    // Constructs its own UserPreferences instead of injecting the singleton declared further down.
    single<ApiConfig> { DefaultRecngoApi(loggerOf(this, ApiConfig::class), UserPreferences(get()), context = get()) }
    single { CloudMessageHandler(context = get(), cloudApi = get(), loggerOf(this, CloudMessageHandler::class)) }

    viewModel { MasterViewModel(get(), get(), get(), get(), get(), get())}
    // The third argument comes from the parameters supplied at injection time, so callers must
    // pass one.
    viewModel { parameters -> LayerListViewModel(get(), get(), parameters.get()) }
    viewModel { ProjectManagerViewModel(get(), get(), get()) }
    viewModel { BootstrapViewModel(get(), get(), get(), get()) }
    viewModel { WelcomeViewModel(get(), get(), get()) }
    viewModel { AccountViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { RecngoApiViewModel(get()) }

    single { LayerStateChecker(get(), get())}
    single { UserPreferences(get()) }
    // logger = get() receives the app-wide Logger tagged with RecngoApp, not a per-class logger
    // from loggerOf.
    single<AppCache> { NotificationChannelManager(context = get(), logger = get()) }
}
