/*
 * Starts a remote server for a project, finds this device's IPv4 address, shows it, and reports
 * address and port to the studio API so the API returns a camera PIN. The constructor finds the
 * address and wires the show, PIN and refresh controls. startServer maps the project's latency to
 * a tolerance and starts the server. When the server reports its port, the address is reported
 * with refresh false, and later refresh calls report it again with refresh true. The address and
 * port fields are shared between these paths, and API results are posted to the main looper before
 * they update the status colour or call the callbacks.
 */
package app.screen.master.remote

import android.os.Handler
import android.os.Looper
import app.interactor.AppInteractor
import app.interactor.studio
import com.recngo.release.R
import ui.PanelControl
import ui.ValueHolder
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.networking.RemoteLatency
import framework.logger.LogDispatcher
import framework.viewmodel.adapter.control.ButtonAdapter
import callbacks.SuccessCallback
import java.net.NetworkInterface
import java.util.Collections
import utils.UserPreferences
import app.ui.base.BasePresenter

class RemoteServerPresenter(

    private val interactor: AppInteractor,
    private val statusColor: ValueHolder<Int>,
    showButton: PanelControl,
    private val pinControl: PanelControl,
    private val addressText: ValueHolder<String>,
    refreshButton: PanelControl,
    private val settings: UserPreferences
) : BasePresenter() {

    /**
     * Posts callbacks to the main looper, so API and server results reach the UI holders on the
     * main thread.
     */
    private val mainHandler: Handler
    /**
     * Fixed at construction and null when no address is found, in which case startServer never
     * starts the server.
     */
    private val ipAddress: String?
    private var port = 0
    /**
     * Holds the last project passed to startServer, including null, and is returned from the
     * server's per-source callback.
     */
    internal var projectInfo: ProjectInfo? = null

    init {
        mainHandler = Handler(Looper.getMainLooper())
        // take the first non-loopback IPv4 address of any interface
        var addr: String? = null
        try {
            val enums = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in enums) {
                val iadrs = Collections.list(intf.inetAddresses)
                for (iadr in iadrs) {
                    val inetAddr = if (iadr.isLoopbackAddress) null else iadr
                    if (inetAddr != null) {
                        val s = inetAddr.hostAddress
                        // A colon marks an IPv6 literal such as fe80::1, so only dotted IPv4 text
                        // is kept.
                        if (s != null && s.indexOf(':') < 0) {
                            addr = s
                            break
                        }
                    }
                }
                // The inner break only leaves the address loop, so this stops the scan over
                // interfaces once a match is found.
                if (addr != null) {
                    break
                }
            }
        } catch (ex: Exception) {
            // do nothing
        }
        // Any exception while listing interfaces leaves addr null, so it is treated the same as
        // finding no address.
        ipAddress = addr

        // Shows the bare address first, which startServer replaces with address:port once the
        // server reports its port.
        addressText.setValue(addr)

        addSubscription((showButton as ButtonAdapter).observe { pinControl.setVisible(true) })
        // Any value emitted by the PIN control hides it again, pairing with the show button that
        // reveals it.
        addSubscription(pinControl.observe { pinControl.setVisible(false) })
        addSubscription((refreshButton as ButtonAdapter).observe { refresh() })
    }

    override fun stopServer() {
        interactor.studio()
            .remoteServer
            .stop()
    }

    /**
     * Calls exactly one of the three callbacks on the main thread, and without a current session
     * it never calls the API.
     */
    fun getSessionAndReportAddress(
        address: String,
        port: Int,
        refresh: Boolean,
        success: (String) -> Unit,
        notLoggedInAction: () -> Unit,
        failedReport: (ApiError) -> Unit
    ) {
        val session = interactor.studio()
            .session
            .current()
        if (session != null) {
            interactor.studio()
                .api
                .createSession(
                    address, port, settings.getDeviceId(), refresh,
                    SuccessCallback(
                        { pin -> mainHandler.post{ success(pin) }},
                        { error -> mainHandler.post { failedReport(error) } }
                    )
                )
        }
        else {
            // Without a session the API call is skipped and only the not-logged-in action runs.
            mainHandler.post { notLoggedInAction() }
        }
    }

    fun refresh() {
        val ip = ipAddress
        // Port is still 0 until the server's start callback sets it, so refresh does nothing
        // before a successful startServer.
        if (ip != null && port != 0) {
            getSessionAndReportAddress(
                ip,
                port,
                true,
                { pin ->
                    LogDispatcher.instance.dispatch(
                        "STUDIO",
                        "Studio IP set",
                        mapOf("address" to ip + ":" +  port, "Camera PIN" to pin),
                        false
                    )
                    // Green-accent status means the API accepted the address and returned a PIN.
                    statusColor.setValue(R.color.active_control_accent)
                },
                {
                    LogDispatcher.instance.dispatch(
                        "STUDIO",
                        "Set studio IP - API Error: not logged in",
                        null,
                        false
                    )
                    // Inactive accent marks a missing session rather than an error.
                    statusColor.setValue(R.color.inactive_control_accent)
                },
                { error ->
                    LogDispatcher.instance.dispatch(
                        "STUDIO",
                        "Set studio IP - API Error: $error",
                        null,
                        false
                    )
                    statusColor.setValue(R.color.master_record_red)
                }
            )
        }
        // Runs even when the report was skipped, so refresh always hides the PIN control.
        mainHandler.post { pinControl.setVisible(false) }
    }

    /**
     * A null project is stored and nothing else happens, and the server is started only when an
     * address was found.
     */
    fun startServer(project: ProjectInfo?) {
        projectInfo = project
        if (project != null) {
            if (ipAddress == null) {
                LogDispatcher.instance.dispatch(
                    "STUDIO",
                    "Warning: Could not get IP address for Studio, skipping Studio IP set API call",
                    null,
                    false
                )
                // Red status marks the missing address, and the early return keeps the server from
                // starting.
                statusColor.setValue(R.color.master_record_red)
                return
            }

            // use the latency from the project
            val tolerance = when (project.externalLatency) {
                // externalLatency 0 gives LOW, 2 gives HIGH, and any other value, for example 1,
                // gives MEDIUM.
                0 -> RemoteLatency.LOW
                2 -> RemoteLatency.HIGH
                else -> RemoteLatency.MEDIUM
            }

            interactor.studio()
                .remoteServer
                .start(tolerance,
                    { pt ->
                        port = pt
                        addressText.setValue("$ipAddress:$pt")
                        mainHandler.post {
                            // First report after start uses refresh false, while later refresh
                            // calls pass true.
                            getSessionAndReportAddress(
                                ipAddress,
                                port,
                                false,
                                { pin ->
                                    LogDispatcher.instance.dispatch(
                                        "STUDIO",
                                        "Studio IP set",
                                        mapOf("address" to ipAddress + ":" +  port, "Camera PIN" to pin),
                                        false
                                    )
                                    statusColor.setValue(R.color.active_control_accent)
                                },
                                {
                                    LogDispatcher.instance.dispatch(
                                        "STUDIO",
                                        "Set studio IP - API Error: not logged in",
                                        null,
                                        false
                                    )
                                    statusColor.setValue(R.color.inactive_control_accent)
                                },
                                { error ->
                                    LogDispatcher.instance.dispatch(
                                        "STUDIO",
                                        "Set studio IP - API Error: $error",
                                        null,
                                        false
                                    )
                                    statusColor.setValue(R.color.master_record_red)
                                }
                            )
                        }
                    },
                    { error ->
                        mainHandler.post {
                            // Server start failure is logged and shown as red status on the main
                            // thread, and no API report is made.
                            LogDispatcher.instance.dispatch(
                                "STUDIO",
                                "Could not start master/slave server: $error",
                                null,
                                false
                            )
                            statusColor.setValue(R.color.master_record_red)
                        }
                    },
                    { sourceId -> mainHandler.post {}; project })
        }
    }

}
