package app.screen.projects

import BackendServer
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.framework.CloudMessageHandler
import app.framework.DI
import app.framework.DefaultRecngoApi
import app.screen.NavigationTarget
import app.screen.projects.projects.manager.ProjectManagerViewModel
import app.screen.welcome.RecngoApiViewModel
import cache.AppCache
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.gson.Gson
import domain.cache.db.json.JsonAdapterFactory
import domain.cache.db.model.AppDatabase
import domain.cache.db.model.LayerJsonConverter
import domain.cache.db.model.ProjectDataSource
import domain.cache.db.model.ProjectJsonConverter
import domain.cache.db.model.SourceJsonConverter
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.services.DefaultFacebookConnector
import domain.services.DefaultStoreManager
import domain.services.FacebookService
import domain.services.StoreManagerApi
import domain.streaming.DefaultRemoteServer
import domain.streaming.DefaultSourceManager
import domain.streaming.demoprojects.GenerateDemoProjectsUseCaseImpl
import domain.streaming.source.audio.RtmpAudioSink
import framework.logger.LoggerFactory
import framework.logger.NoOpLoggerFactory
import kotlinx.coroutines.runBlocking
import network.ApiConfig
import notifications.NotificationChannelManager
import org.junit.After
import org.junit.Before
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tracking.AnalyticsTracker
import tracking.FirebaseAnalyticsTracker
import unnamed.AccountViewModel
import utils.UserPreferences

/**
 * The projects screen as the app builds it: the backend stand-in on a free loopback port, the app's
 * services (DI.initialize) and view models (Koin), a database in memory, and the phone projects
 * activity started on the projects target.
 */
abstract class ProjectsScreenTestBase {
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: BackendServer
    protected lateinit var prefs: UserPreferences
    protected lateinit var projects: ProjectDataSource
    private lateinit var database: AppDatabase

    @Before
    fun startApp() {
        server = BackendServer.start("127.0.0.1", 0)
        System.setProperty("recngo.api.url", "http://127.0.0.1:${server.port()}${BackendServer.API_PATH}")
        System.setProperty("recngo.news.url", "http://127.0.0.1:${server.port()}${BackendServer.NEWS_PATH}")
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build())
        }
        FacebookSdk.setApplicationId("1")
        FacebookSdk.setClientToken("test")
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(context)

        val loggerFactory = NoOpLoggerFactory()
        val logger = loggerFactory.createLogger(javaClass)
        prefs = UserPreferences(context)
        val gson = Gson().newBuilder().registerTypeAdapterFactory(JsonAdapterFactory(logger)).create()
        database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
            .allowMainThreadQueries()
            .addTypeConverter(LayerJsonConverter(gson, logger))
            .addTypeConverter(ProjectJsonConverter(gson, logger))
            .addTypeConverter(SourceJsonConverter(gson, logger))
            .build()
        projects = ProjectDataSource(database.projectDao())
        val analytics = FirebaseAnalyticsTracker()
        val api = DefaultRecngoApi(logger, prefs, context)
        val storeManager = DefaultStoreManager(context, logger, analytics::logPropertyUserType, true)
        val facebook = DefaultFacebookConnector(logger)
        val cache = NotificationChannelManager(context, logger)
        val rtmpAudioSink = RtmpAudioSink()
        val remoteServer = DefaultRemoteServer(logger)
        val sources = DefaultSourceManager(context, rtmpAudioSink, remoteServer, logger)
        val cloudMessageHandler = CloudMessageHandler(cache, api, logger)
        val demoProjects = GenerateDemoProjectsUseCaseImpl(context, projects)
        DI.initialize(context, loggerFactory, storeManager, analytics, sources, rtmpAudioSink, remoteServer, cache,
            facebook, api, cloudMessageHandler, prefs)
        startKoin {
            modules(module {
                single<LoggerFactory> { loggerFactory }
                single { prefs }
                single { projects }
                single<AnalyticsTracker> { analytics }
                single<ApiConfig> { api }
                single<StoreManagerApi> { storeManager }
                single<FacebookService> { facebook }
                single<AppCache> { cache }
                single { cloudMessageHandler }
                single { demoProjects }
                viewModel { ProjectManagerViewModel(get(), get(), get()) }
                viewModel { AccountViewModel(get(), get(), get(), get(), get(), get()) }
                viewModel { RecngoApiViewModel(get()) }
            })
        }
    }

    @After
    fun stopApp() {
        stopKoin()
        database.close()
        server.stop()
        System.clearProperty("recngo.api.url")
        System.clearProperty("recngo.news.url")
    }

    /** The phone projects activity, started as the router starts it for the projects target. */
    protected fun launchProjects(): ActivityController<PhoneProjectsActivity> {
        val intent = Intent(context, PhoneProjectsActivity::class.java)
            .putExtra("NavigationTarget", NavigationTarget.Projects)
        return Robolectric.buildActivity(PhoneProjectsActivity::class.java, intent).setup().also { idle() }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (background calls post their results to it). */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for: $what")
    }

    protected fun project(id: String, name: String, lastAired: Long?) = ProjectInfo(
        id, name, ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Medium, StreamingTarget.YouTube("key-$id"),
        null, false, 0, createdAt = 1_700_000_000_000L, lastAired = lastAired
    )

    protected fun store(vararg list: ProjectInfo) = runBlocking { list.forEach { projects.saveProject(it) } }

    protected fun stored(): List<ProjectInfo> = runBlocking { projects.getAllProjects() }

    /** A signed-up and logged-in account, as the login leaves it in the preferences. */
    protected fun loggedIn(email: String, password: String) {
        signUp(email, password)
        val result = java.util.concurrent.CompletableFuture<Any?>()
        DI.framework.api.login(email, password, callbacks.SuccessCallback({ result.complete(it) }, { result.complete(it) }))
        result.get(15, java.util.concurrent.TimeUnit.SECONDS)
        prefs.setUserEmail(email)
    }

    protected fun signUp(email: String, password: String) {
        val result = java.util.concurrent.CompletableFuture<Any?>()
        DI.framework.api.register(email, password, false, callbacks.ApiCallback({ result.complete(null) }, { result.complete(it) }))
        result.get(15, java.util.concurrent.TimeUnit.SECONDS)
    }
}
