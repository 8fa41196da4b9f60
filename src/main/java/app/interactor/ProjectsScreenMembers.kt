package app.interactor

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.framework.DI
import app.framework.FrameworkServices
import app.screen.NavigationTarget
import callbacks.SuccessCallback
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.services.StoreManagerApi
import framework.backend.ApiCall
import framework.logger.LogDispatcher
import network.ApiConfig
import network.RemoteClientApi
import tracking.AnalyticsTracker
import utils.UserPreferences

/*
 * The interactor members the projects screens (projects list, drawer, login, account, subscription,
 * external-camera and info screens) call under their own names, each mapped to the service that
 * holds it: the interactor's own navigator, context, logger and account, or the framework services
 * (appFramework()).
 */

// Navigation and strings: the screen's navigator under the names the presenters use.

val AppInteractor.host: AppInteractor.Navigator get() = navigator()

val AppInteractor.router: AppInteractor.Navigator get() = navigator()

fun AppInteractor.Navigator.navigateTo(target: NavigationTarget) = navigate(target)

val AppInteractor.resources: Resources get() = context().resources

fun AppInteractor.resources(): Resources = context().resources

val AppInteractor.appFramework: FrameworkServices get() = appFramework()

/** Short feedback on the screen, navigation and strings, as ui() and framework() give them. */
class ScreenUi(private val interactor: AppInteractor) {
    // Despite the name, this shows a short Toast.
    val snackbar = Notice(interactor)

    fun navigate(target: NavigationTarget) = interactor.navigator().navigate(target)

    fun string(id: Int): String = interactor.navigator().getString(id)

    class Notice(private val interactor: AppInteractor) {
        fun show(message: String) {
            // Shown without posting, so this must be called on the main thread, unlike
            // FormLoader.showError.
            Toast.makeText(interactor.context(), message, Toast.LENGTH_SHORT).show()
        }
    }
}

fun AppInteractor.ui() = ScreenUi(this)

/**
 * The same ScreenUi as ui(), under the name some presenters use.
 */
fun AppInteractor.framework() = ScreenUi(this)

/** The form's progress feedback (view().loader): hides it, or shows an error in its place. */
class FormLoader(private val interactor: AppInteractor) {
    private var shownError: String? = null

    fun hide() {
        shownError = null
    }

    fun showError(message: String) {
        shownError = message
        // The API calls back on its own thread: the toast is shown on the main thread.
        Handler(Looper.getMainLooper()).post {
            // A long toast, so the error stays readable.
            Toast.makeText(interactor.context(), message, Toast.LENGTH_LONG).show()
        }
    }
}

class ScreenView(interactor: AppInteractor) {
    val loader = FormLoader(interactor)
}

fun AppInteractor.view() = ScreenView(this)

/** Errors reported to the app's log dispatcher (remote log for employees). */
class Monitoring {
    // Lets callers write monitoring().errors.report(...).
    val errors = this

    fun report(message: String) = LogDispatcher.instance.dispatch("USER", message, null, false)
}

fun AppInteractor.monitoring() = Monitoring()

// Account: login state and the account calls.

fun AppInteractor.accounts(): AppInteractor.Account = account

/** The login check, under the name the list presenters use. */
fun AppInteractor.Account.isUserLoggedIn(onSuccess: (Boolean) -> Unit) = isLoggedIn(onSuccess)


/** The account calls reached through api(); they are the interactor's account calls. */
fun AppInteractor.BackendApi.resetPassword(email: String): ApiCall<Any?, ApiError> =
    AccountInteractor(DI.framework).resetPassword(email)

/** The app version check the drawer runs on resume (appInfo.versionCheck). */
class VersionCheck(private val api: ApiConfig) {
    // The callback receives the API's answer for the version check.
    fun subscribe(callback: SuccessCallback<Boolean, ApiError>) = api.verifyAppVersion(callback)
}

class AppInfo(api: ApiConfig) {
    val versionCheck = VersionCheck(api)
}

/**
 * A new AppInfo per read, over the current API configuration.
 */
val AppInteractor.appInfo: AppInfo get() = AppInfo(appFramework().api)

// Projects: the selected project and new ids.

/**
 * The project the studio opens next (pref lastActiveProjectId), and the message of the last
 * refused open.
 */
class ProjectStore(private val settings: UserPreferences) {
    // Kept only in this instance. Each read of `data` or `services.projects` makes a new
    // ProjectStore, so a message set through one read is not seen by the next.
    var lastMessage: String? = null
        private set

    fun setMessage(message: String) {
        lastMessage = message
    }

    fun select(project: ProjectInfo) {
        // apply() writes to disk in the background. The new value can be read from the preferences
        // at once.
        settings.preferences.edit().putString("lastActiveProjectId", project.id).apply()
    }

    // onError is never called here. onSuccess runs right after the removal is applied.
    fun reset(onSuccess: () -> Unit, onError: (ApiError) -> Unit) {
        settings.preferences.edit().remove("lastActiveProjectId").apply()
        onSuccess()
    }

    /** The list observes the database, which emits again after every save: nothing is left to reload. */
    fun reload() {
    }
}

class ProjectData(settings: UserPreferences) {
    val projects = ProjectStore(settings)
}

val AppInteractor.data: ProjectData get() = ProjectData(appFramework().settings)

/**
 * The same preference key as `data.projects`, through a new store.
 */
val ScreenServices.projects: ProjectStore get() = ProjectStore(DI.framework.settings)

/** Ids for new projects, in the form the list's duplicate uses ("project-<time in ms>"). */
class ProjectIds {
    // Two ids made in the same millisecond are equal. For example, a clock of 1234 ms gives
    // "project-1234".
    val idProvider = java.util.function.Supplier { "project-" + System.currentTimeMillis() }
}

fun AppInteractor.projects() = ProjectIds()

// Services reached through services().

val ScreenServices.storeManager: StoreManagerApi get() = DI.framework.storeManager

val ScreenServices.api: ApiConfig get() = DI.framework.api

val ScreenServices.analytics: AnalyticsTracker get() = DI.framework.analytics

/** The news page, loaded through the API (repositories.news.load). */
class NewsRepository(private val api: ApiConfig) {
    fun load(callback: SuccessCallback<String, ApiError>) = api.loadNews(callback)
}

class Repositories(api: ApiConfig) {
    val news = NewsRepository(api)
}

val AppInteractor.repositories: Repositories get() = Repositories(appFramework().api)

// Facebook targets.

fun AppInteractor.facebook(): AppInteractor.BackendFactory = backendFactory

/**
 * Forwards to getData.
 */
fun AppInteractor.BackendFactory.loadData() = getData()

// Framework members the external-camera connection reads.

/** The signed-in session: the stored user token, null when logged out. */
class UserSession(private val settings: UserPreferences) {
    fun current(): String? = settings.getUserToken()
}

/**
 * A new UserSession per read, reading the token on every call.
 */
val FrameworkServices.session: UserSession get() = UserSession(settings)

val FrameworkServices.studioApi: ApiConfig get() = api

val FrameworkServices.externalStream: RemoteClientApi get() = remoteClient

// The subscription gate's state, as the project editor reads it (parent.subscriptions.current()).

/** Whether the subscription-required dialog must ask for a login first: true while logged out. */
class SubscriptionGate(private val settings: UserPreferences) {
    /**
     * True while no user token is stored, so the dialog asks for a login first.
     */
    fun current(): Boolean = settings.getUserToken() == null
}

class InteractorParent(settings: UserPreferences) {
    val subscriptions = SubscriptionGate(settings)
}

val AppInteractor.parent: InteractorParent get() = InteractorParent(appFramework().settings)

/** The fragment's interactor, under the getter name the project editor calls. */
fun app.components.system.BaseFragment<*>.getInteractor(): FragmentInteractor = interactor
