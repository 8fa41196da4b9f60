/*
 * Connects this device to a studio as an external source. It looks up the studio address, either
 * the user's own or the one for slavePin, then opens the external stream to it. If a lookup
 * returns no usable address, or onValidationError is called, it retries after 5 s. Network
 * callbacks mostly post task objects to a main-looper handler, and those tasks update the screen.
 * The constructor starts the first attempt, so logTag and deviceId are set before that call.
 * Cancel and onDestroyed stop the pending retry, and the destroyed flag stops new ones from being
 * scheduled.
 */
package app.screen.projects.external

import android.os.Handler
import android.os.Looper
import app.interactor.AppInteractor
import app.interactor.appFramework
import app.interactor.externalStream
import app.interactor.navigateTo
import app.interactor.session
import app.interactor.studioApi
import app.screen.NavigationTarget
import callbacks.SuccessCallback
import domain.model.ApiError
import domain.model.StudioAddressData
import framework.logger.LogDispatcher
import java.net.NetworkInterface
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import app.ui.base.BasePresenter
import app.reactive.ButtonHost
import app.reactive.MutableValue
import ui.VisibilityControl
import utils.UserPreferences

class ConnectAsExternalPresenter(
    val interactor: AppInteractor,
    loadingIndicator: VisibilityControl,
    private val titleView: MutableValue<String>,
    private val subTitle: MutableValue<String>,
    cancel: ButtonHost,
    private val slavePin: String?,
    settings: UserPreferences
) : BasePresenter() {
    /**
     * Holds the pending retry so that cancel and onDestroyed can stop it.
     */
    @JvmField var reconnectTask: TimerTask? = null
    /**
     * Callbacks post UI tasks through this handler so that they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var logTag = ""
    /**
     * Set only by onDestroyed. retryConnection checks it before scheduling.
     */
    private var destroyed = false

    /**
     * Taken from the loading indicator at construction. Cancel calls it and then nulls it, so a
     * later onDestroyed does not call it a second time.
     */
    private var cancelAction: (() -> Unit)? = loadingIndicator.acquire()
    private lateinit var deviceId: String

    init {
        // Cancel releases the loading indicator, stops any pending retry and returns to the
        // Projects screen.
        addOnDestroy(cancel.observe {
            cancelAction?.invoke()
            cancelAction = null
            reconnectTask?.cancel()
            reconnectTask = null
            interactor.navigator.navigateTo(NavigationTarget.Projects)
        })

        logTag = if (slavePin == null) "SLAVE_CONNECT_LOGIN" else "SLAVE_PIN_LOGIN"
        // Must be assigned before startConnection, because connectToServer passes deviceId to the
        // stream, and reading an unset lateinit throws.
        deviceId = settings.deviceId
        startConnection()
    }

    override fun onDestroyed() {
        cancelAction?.invoke()
        destroyed = true
        reconnectTask?.cancel()
        reconnectTask = null
    }

    /** The screen's title and status line, as the posted tasks update them. */
    val title: MutableValue<String> get() = titleView
    val status: MutableValue<String> get() = subTitle

    /** A failed lookup or connection: the status says so and the connection is tried again in 5 s. */
    fun onValidationError() = retryConnection(this)

    /** The next attempt, run by the retry timer. */
    fun checkConnection() = startConnection()

    fun startConnection() {
        // With no current session the method returns before posting progress or scheduling a
        // retry, so nothing happens until it is called again.
        if (interactor.appFramework.session.current() == null) return
        mainHandler.post(ConnectProgressTask(this, 1))
        LogDispatcher.dispatch(logTag, "Connecting to Acme Server...", null, true)
        if (slavePin == null) {
            interactor.appFramework.studioApi.getStudioAddress(SuccessCallback({ address ->
                if (address.ip == "" || address.ip == "0.0.0.0") {
                    mainHandler.post(ConnectProgressTask(this, 0))
                    LogDispatcher.dispatch(logTag, "No valid Studio address received, retrying after delay", null, true)
                    retryConnection(this)
                } else {
                    connectToServer(this, address)
                }
            }, { error ->
                mainHandler.post(ConnectAsExternalRunnable(this, error, 1))
            }))
        } else {
            // The PIN path uses the same address check, but on a missing address it posts
            // PresenterStateTask instead of the progress task.
            interactor.appFramework.studioApi.getStudioAddressByPin(slavePin, SuccessCallback({ address ->
                if (address.ip == "" || address.ip == "0.0.0.0") {
                    mainHandler.post(PresenterStateTask(this, 0))
                    LogDispatcher.dispatch(logTag, "No valid Studio address received, retrying after delay", null, true)
                    retryConnection(this)
                } else {
                    connectToServer(this, address)
                }
            }, { error ->
                if (error is ApiError.AuthenticationError.InvalidPIN) {
                    // An invalid PIN posts the status task and logs the error, and no retry is
                    // scheduled. Other errors post ConnectResultTask with the error and 0.
                    mainHandler.post(ConnectStatusTask(this, 0))
                    interactor.logger.error("Invalid PIN Code!")
                    LogDispatcher.dispatch(logTag, "Get Studio IP - API Error: invalid PIN code", null, true)
                } else {
                    LogDispatcher.dispatch(logTag, "Get Studio IP - API Error: $error", null, true)
                    mainHandler.post(ConnectResultTask(this, error, 0))
                }
            }))
        }
    }

    /**
     * These helpers take the presenter as a parameter and can still reach its private members,
     * because the companion is nested in the class.
     */
    companion object {

        /** The studio lookup failed: reported as a failed connection, which is retried. */
        fun showError(presenter: ConnectAsExternalPresenter) = presenter.onValidationError()

        private fun connectToServer(
            presenter: ConnectAsExternalPresenter,
            address: StudioAddressData
        ) {
            // Posts ConnectResultTask with the address and 1 before the connect call. Accepted
            // data later reaches ConnectAsExternalRunnable with 0, and a connect error reaches
            // ConnectFailureTask. Both are posted to the main thread, and neither path here
            // schedules a retry.
            presenter.mainHandler.post(ConnectResultTask(presenter, address, 1))

            LogDispatcher.dispatch(
                presenter.logTag,
                "Trying to connect to ${address.ip}:${address.port}",
                null,
                true
            )

            val externalStream = presenter.interactor.appFramework.externalStream
            externalStream.connect(
                address.ip,
                address.port,
                presenter.deviceId,
                { data ->
                    LogDispatcher.dispatch(presenter.logTag, "Client accepted by server", null, true)
                    presenter.mainHandler.post(ConnectAsExternalRunnable(presenter, data, 0))
                },
                { error ->
                    presenter.mainHandler.post(ConnectFailureTask(presenter, error))
                }
            )
        }

        private fun retryConnection(presenter: ConnectAsExternalPresenter) {
            // No retry is scheduled after destruction, so a late callback cannot restart the loop.
            if (presenter.destroyed) return
            // Sets the value directly, on whichever thread the caller is running on.
            presenter.subTitle.setValue("Connection failed. Retrying...")

            LogDispatcher.dispatch(
                presenter.logTag,
                "Connection failed. Retrying...",
                mapOf("slave IP" to localIpAddress()),
                true
            )
            // Each retry creates a new Timer with a one-shot task that runs 5000 ms later. The new
            // task replaces any task already held in reconnectTask.
            val timer = Timer()
            val task: TimerTask = ConnectPollTask(presenter)
            timer.schedule(task, 5000)
            presenter.reconnectTask = task
        }

        // First non-loopback address without ':' (IPv4), or "" when none is found or lookup fails.
        private fun localIpAddress(): String {
            try {
                for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (address in Collections.list(networkInterface.inetAddresses)) {
                        if (address.isLoopbackAddress) continue
                        val hostAddress = address.hostAddress
                        if (hostAddress != null && hostAddress.indexOf(':') < 0) return hostAddress
                    }
                }
            } catch (e: Exception) {
            }
            // Also reached when every address is loopback or IPv6, or when the lookup throws.
            return ""
        }
    }
}
