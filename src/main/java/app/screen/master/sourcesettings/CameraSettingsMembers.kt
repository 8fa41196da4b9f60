package app.screen.master.sourcesettings

import android.content.Context
import app.framework.FrameworkServices
import app.interactor.AppInteractor
import app.interactor.RemoteCameras
import app.interactor.Subscription
import app.interactor.services
import app.interactor.session
import domain.model.SourceInfo
import domain.source.CameraSource

/*
 * The members the camera settings (CameraSettingsPresenter and its tasks) call under the names
 * they use, each mapped to the one that holds it.
 */

/** The context the presenter takes its strings from. */
val AppInteractor.contextProvider: Context get() = context

/** The user's plan, which lets the camera settings act: any subscription with remote control. */
class PlanConnection(private val subscription: Subscription) {
    /**
     * True only while the user's subscription reports itself active.
     */
    fun isConnected(): Boolean = subscription.isActive()
}

/** The studio session as the camera settings see it: the connected external cameras and the plan. */
class CameraSessionState(interactor: AppInteractor) {
    /**
     * Read once, when this object is built; it does not follow later changes to the session.
     */
    val remoteCameras: RemoteCameras = interactor.session().remoteCameras
    val connection = PlanConnection(interactor.services.subscription)
}

/**
 * Builds a new CameraSessionState on every read, so each access takes the session's current
 * cameras and subscription.
 */
val AppInteractor.sessionState: CameraSessionState get() = CameraSessionState(this)

/** The external cameras connected to the studio's server. */
val FrameworkServices.remoteCameras: RemoteCameras get() = RemoteCameras(remoteServer)

/**
 * Returns the function that stops observing; call it when the settings close so the callbacks no
 * longer fire.
 */
fun RemoteCameras.observe(
    connected: (SourceInfo.RemoteCamera) -> Unit,
    disconnected: (SourceInfo.RemoteCamera) -> Unit
): () -> Unit = observeConnections(connected, disconnected)

/** The name a camera is listed under in the selector. */
val CameraSource.CameraInfo.displayName: String get() = name

var CameraSource.isTorchEnabled: Boolean
    get() = isTorchSupported
    set(value) = setTorchEnabled(value)

var CameraSource.isAutoFocusEnabled: Boolean
    get() = isAutoFocusSupported
    set(value) = setAutoFocusEnabled(value)

/** Calls [onChange] when the camera reports new settings (an external camera's own state); returns the unregister. */
fun CameraSource.registerStopCallback(onChange: () -> Unit): () -> Unit = observeSettingsChange(onChange)

/** Sets the controls up again for the source, as after a connect or a disconnect of its camera. */
fun CameraSettingsPresenter.update() = initViews()
