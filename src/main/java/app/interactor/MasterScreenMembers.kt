package app.interactor

import android.content.Context
import android.view.Surface
import app.framework.DI
import app.framework.FrameworkServices
import app.screen.NavigationTarget
import domain.model.ApiError
import domain.model.LayerInfo
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.source.AudioSource
import domain.streaming.VideoBitrateQuality
import domain.streaming.source.remotecamera.RemoteCameraSourceDescriptor
import framework.logger.Logger
import framework.viewmodel.adapter.activity.ActivityResultAdapter
import layers.Layer
import layers.LayerProvider
import network.ApiConfig
import network.RemoteServer

/*
 * The members the studio screens (app/screen/master) call on the interactor under the names they
 * use, each mapped to the service that holds it: the framework services (DI.framework), the
 * backend client, the store manager, the studio's remote-camera server and the analytics tracker.
 */

private val framework0: FrameworkServices get() = DI.framework

private val AppInteractor.appContext0: Context get() = (this as BaseInteractor).contextProvider()

/** Navigation and strings through the screen that owns the interactor. */
class ScreenHost(private val interactor: AppInteractor) {
    // The screen's own navigator. Nothing is cached here, so navigation always goes to the
    // navigator the interactor has at call time.
    fun navigate(target: NavigationTarget) = interactor.navigator().navigate(target)

    // Another name for navigate, kept for the presenters that call it this way.
    fun navigateTo(target: NavigationTarget) = navigate(target)

    fun getString(resId: Int, vararg args: Any): String = interactor.navigator().getString(resId, *args)
}

/**
 * Each read makes a new ScreenHost. It holds no state, so both names give the same navigation and
 * strings.
 */
val AppInteractor.navigation: ScreenHost get() = ScreenHost(this)
val AppInteractor.appContext: ScreenHost get() = ScreenHost(this)

/** The log of the screen that owns the interactor. */
val AppInteractor.debug: Logger get() = logger()

/** The logger the screens' activity-result launchers (pickers) report through. */
val AppInteractor.resultLauncher: Logger
    get() = framework0.logger.forClass(ActivityResultAdapter::class.java)

/** The external cameras connected to the studio's server. */
class RemoteCameras(private val server: RemoteServer) {
    // Null when the server gives no descriptor for the id.
    fun find(sourceId: String): RemoteCameraSourceDescriptor? = server.findDescriptor(sourceId)

    /** Connected cameras not yet used as a source; null while the server is not running. */
    fun load(): Collection<SourceInfo.RemoteCamera>? = server.getAvailableCameras()

    // The disconnected callback may be null to watch connections only. The returned function is
    // the one the server hands back for this observation.
    fun observeConnections(
        connected: (SourceInfo.RemoteCamera) -> Unit,
        disconnected: ((SourceInfo.RemoteCamera) -> Unit)?
    ): () -> Unit = server.observeExternalCameras(connected, disconnected)

    // Another name for observeConnections.
    fun subscribe(
        connected: (SourceInfo.RemoteCamera) -> Unit,
        disconnected: ((SourceInfo.RemoteCamera) -> Unit)?
    ): () -> Unit = observeConnections(connected, disconnected)

    /** Tells the camera to record locally for the project (with the project's remoteRecord). */
    fun start(sourceId: String, projectId: String) = server.onStartRecording(sourceId, projectId)

    // Takes only the source id. The project is not needed to stop.
    fun stop(sourceId: String) = server.onStopRecording(sourceId)
}

/**
 * Each read wraps the same remoteServer in a new RemoteCameras. The wrapper keeps nothing, so
 * instances are interchangeable.
 */
val FrameworkServices.remoteCameras: RemoteCameras get() = RemoteCameras(remoteServer)

/** The audio mix of the project's sources, as streamed; the studio's equalizer shows its levels. */
class MixSource(private val framework: FrameworkServices) {
    fun current(): AudioSource = framework.sources.audio

    // Returns the same AudioSource as current(), not a separate stream of changes.
    fun changes(): AudioSource = current()
}

/**
 * A new MixSource per read, reading framework.sources.audio on every call.
 */
val FrameworkServices.equalizerValue: MixSource get() = MixSource(this)

/** Creates the renderer's layer for a project layer, sized to the project's video. */
fun LayerProvider.createLayer(layer: LayerInfo, width: Int, height: Int): Layer = getSource(layer, width, height)

/**
 * The same as createLayer. Both forward to getSource with the same size.
 */
fun LayerProvider.create(layer: LayerInfo, width: Int, height: Int): Layer = getSource(layer, width, height)

val FrameworkServices.layerFactory: LayerProvider get() = layers

/** Sources added to the project in the studio, reported to analytics. */
class SourceHub(private val framework: FrameworkServices) {
    /**
     * `hub.sources += source` only reports the add to analytics. It does not add the source
     * anywhere.
     */
    operator fun plusAssign(source: SourceInfo) = framework.analytics.trackSourceAdd(source)
}

/** The cameras and sources the add-source overlay works with. */
class CameraHub(framework: FrameworkServices) {
    val sources = SourceHub(framework)
    /**
     * Built from the same remoteServer as FrameworkServices.remoteCameras.
     */
    val remoteCameras = RemoteCameras(framework.remoteServer)}

val AppInteractor.cameraHub: CameraHub get() = CameraHub(framework0)

/** The user's plan: remote cameras need the remote-control feature (any subscription has it). */
class Subscription(private val framework: FrameworkServices) {
    // Reads the remote-control flag of the store manager. It is not a check of the login.
    fun isActive(): Boolean = framework.storeManager.canUseRemoteControl

    /** True when the user must log in first: the dialog then asks for a login, not a plan. */
    fun isRequired(): Boolean = framework.settings.getUserToken() == null

    // Despite the name, this is isRequired(): true while no user token is stored, not a plan.
    fun currentPlan(): Boolean = isRequired()

    // The same value as currentPlan(): the logged-out check.
    fun getPlan(): Boolean = isRequired()
}

val AppInteractor.Account.subscription: Subscription get() = Subscription(framework0)

/** The studio as external cameras find it: its PIN, as the backend gave it for this studio. */
class StudioPin(private val api: ApiConfig) {
    // Read from the API configuration on every call.
    fun pin(): String = api.cameraPin
}

/** The logged-in user's session, if any (its token). */
class Session(private val framework: FrameworkServices) {
    /**
     * Null while logged out.
     */
    fun current(): String? = framework.settings.getUserToken()
}

/** The studio's server for external cameras and its registration with the backend. */
class Studio(framework: FrameworkServices) {
    /**
     * The same server every RemoteCameras wraps.
     */
    val remoteServer: RemoteServer = framework.remoteServer
    val session = Session(framework)
    val api: ApiConfig = framework.api
}

fun AppInteractor.studio(): Studio = Studio(framework0)

/** Analytics events of the source list and source settings. */
class SourceSettingsEvents(private val framework: FrameworkServices) {
    /** Opening a source's settings. */
    fun prepare() = framework.analytics.trackSourceSettings()

    // The id is not passed on. The delete event carries no source.
    fun onSourceRemoved(sourceId: String) = framework.analytics.trackSourceDelete()
}

/** Shows sources in the list's previews: the source is created (or kept) by the source manager. */
class Previews(private val framework: FrameworkServices) {
    /**
     * Returns whatever the source manager gives for the id.
     */
    fun attach(sourceId: String) = framework.sources.getSource(sourceId)
}

/** The source whose settings are open: clearing it closes the settings. */
class SourceSelection(private val interactor: AppInteractor) {
    /**
     * Clearing is a navigation to the settings target with no source, which closes the settings.
     */
    fun clear() = interactor.navigator().navigate(NavigationTarget.Master.SourceSettings(null))
}

/** The source a delete from the settings toolbar acts on, reported to analytics. */
class ActiveSource(private val framework: FrameworkServices) {
    /**
     * The id is not stored. This only reports a delete to analytics.
     */
    fun set(sourceId: String) = framework.analytics.trackSourceDelete()
}

val FrameworkServices.activeSourceId: ActiveSource get() = ActiveSource(this)

/** The services the studio screens reach through the interactor. */
class ScreenServices(private val framework: FrameworkServices, interactor: AppInteractor) {
    val selection = SourceSelection(interactor)
    val sourceSettings = SourceSettingsEvents(framework)
    // The same events class as sourceSettings, under the name other screens use.
    val sourceEvents = SourceSettingsEvents(framework)
    val previews = Previews(framework)
    val subscription = Subscription(framework)
    // Only the PIN. AppInteractor.studio() gives the full Studio.
    val studio = StudioPin(framework.api)
}

val AppInteractor.services: ScreenServices get() = ScreenServices(framework0, this)

val FrameworkServices.sourceSettings: SourceSettingsEvents get() = SourceSettingsEvents(this)

val FrameworkServices.previews: Previews get() = Previews(this)

/** Streaming of the project (RTMP client) as the record control drives it. */
class StreamState(private val framework: FrameworkServices) {
    // All five callbacks go to rtmpClient.setup unchanged. Which of them runs is decided there.
    fun startStream(
        projectInfo: ProjectInfo,
        createSuccess: () -> Unit,
        createError: (ApiError.RtmpStreamSetupError) -> Unit,
        facebookCreate: () -> Unit,
        promptFacebook: () -> Unit
    ) = framework.rtmpClient.setup(projectInfo, createSuccess, createError, facebookCreate, promptFacebook)

    fun surface(): Surface? = framework.rtmpClient.surface

    fun observeQuality(listener: (Int, VideoBitrateQuality, Boolean) -> Unit) =
        framework.rtmpClient.setBitrateListener(listener)

    // The flag tells the client whether write storage permission was granted.
    fun setLive(writeStoragePermissionGranted: Boolean) =
        framework.rtmpClient.startStreaming(writeStoragePermissionGranted)

    fun bitrate(): Int = framework.rtmpClient.targetBitrate

    fun quality(): VideoBitrateQuality = framework.rtmpClient.videoBitrateQuality

    // Reports whether the client is congested.
    fun isAdaptive(): Boolean = framework.rtmpClient.isCongested

    // Returns the client's result for the stop.
    fun stop(facebookStart: () -> Unit, facebookStop: () -> Unit): Boolean =
        framework.rtmpClient.stop(facebookStart, facebookStop)
}

/** Whether the user may change the source transition (a subscription feature). */
class TransitionGate(private val framework: FrameworkServices) {
    /**
     * Despite the name, this is the source-transitions feature of the store manager, not a stream
     * state.
     */
    fun isLive(): Boolean = framework.storeManager.canUseSourceTransitions
}

/** Stream start and stop, reported to analytics. */
class StreamTracker(private val framework: FrameworkServices) {
    fun streamStarting(project: ProjectInfo) = framework.analytics.trackStreamStart(project)

    fun streamEnded(resources: List<SourceInfo>, layers: List<LayerInfo>, elapsed: Int) =
        framework.analytics.trackStreamStop(resources, layers, elapsed)
}

/** The studio session: audio mix, streaming, remote cameras. */
class StudioSession(private val framework: FrameworkServices) {
    val audio = MixSource(framework)
    /**
     * The transition gate, under the name `live`.
     */
    val live = TransitionGate(framework)
    /**
     * The streaming controls, under the name `transitionState`.
     */
    val transitionState = StreamState(framework)
    val tracker = StreamTracker(framework)
    val remoteCameras = RemoteCameras(framework.remoteServer)

    /** The login check for the projects list's owner-only actions. */
    fun checkLoggedIn(callback: (Boolean) -> Unit) = AccountInteractor(framework).isLoggedIn(callback)
}

/**
 * Each call makes a new StudioSession. Only the framework services behind it are shared.
 */
fun AppInteractor.session(): StudioSession = StudioSession(framework0)

/**
 * The property form of session() for BaseInteractor callers, with the same new instance per read.
 */
val BaseInteractor.session: StudioSession get() = StudioSession(framework0)

/** Starting a stream: only a logged-in user may stream (the demo project is let through by its caller). */
class StreamStart(private val account: AppInteractor.Account) {
    // The callback gets the login state. Letting the demo project through is left to the caller.
    fun start(callback: (Boolean) -> Unit) = account.isLoggedIn(callback)
}

fun AppInteractor.stream(): StreamStart = StreamStart(account)

/** The Facebook login the quick-stream dialog checks. */
val FrameworkServices.fbConnectHelper: domain.services.FacebookService get() = facebookConnector
