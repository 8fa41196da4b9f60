package app.screen.projects.external

import android.content.Context
import android.hardware.camera2.CameraManager
import android.view.View
import androidx.fragment.app.Fragment
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import app.framework.FrameworkServices
import app.interactor.ActivityInteractor
import app.interactor.AppInteractor
import app.reactive.MutableValue
import app.screen.NavigationTarget
import app.ui.base.BaseFragment2
import app.ui.base.BasePresenter
import domain.source.AudioSource
import domain.source.CameraSource
import domain.source.ExternalStreamParameters
import domain.source.Source
import domain.streaming.VideoBitrateQuality
import domain.streaming.source.localcamera.LocalCameraSource
import framework.logger.Logger
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.ConfirmationDialog
import preview.TexturePreviewAdapter
import rendering.RendererContract
import ui.LabelledControl
import ui.VisibleControl
import java.util.Locale

/*
 * The members the external camera screens (ExternalCameraActivity, its preview fragment and
 * presenter, its toolbar) call under their own names, each mapped to what holds it.
 */

/** The fragments' companions: create(params) builds the companion's fragment with its argument. */
interface Companion<F : BaseFragment2<P>, P> {
    /**
     * The enclosing class needs a no-argument constructor, or getDeclaredConstructor throws. The
     * cast is unchecked, so the companion must belong to F's own class, or the failure appears
     * where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun create(params: P): F =
        (javaClass.enclosingClass.getDeclaredConstructor().newInstance() as F).also { it.args = params }
}

fun BaseActivity.interactor(): ActivityInteractor = interactor

/**
 * services() is called again on every read; nothing is cached here.
 */
val AppInteractor.services: FrameworkServices get() = services()

val AppInteractor.router: AppInteractor.Navigator get() = navigator()

/** The logo of the toolbar: opens the connect screen, which leads to the external camera screen. */
fun ExternalCameraActivity.Companion.start(host: Fragment) =
    (host as BaseFragment<*>).interactor.navigator.navigate(NavigationTarget.ConnectAsExternal)

/**
 * Throws NullPointerException as soon as the adapter is built with a null view, not on a later
 * click.
 */
fun ButtonAdapter(view: View?, onClick: () -> Unit) = ButtonAdapter(view!!, clickAction = onClick)

/**
 * Forwards every argument unchanged and in order. Each text is built from a Context and may be
 * null, and the callback gets the fragment back with the Boolean result.
 */
fun <F : Fragment> ConfirmationDialog.ConfirmationDialogLauncher.show(
    fragment: F, style: Int,
    title: ((Context) -> CharSequence?)?,
    message: ((Context) -> CharSequence?)?,
    positiveButtonText: ((Context) -> CharSequence?)?,
    negativeButtonText: ((Context) -> CharSequence?)?,
    callback: ((F, Boolean) -> Unit)?
) = show(fragment, style, title, message, positiveButtonText, negativeButtonText, callback)

fun CameraSource.setWhiteBalance(mode: CameraSource.WhiteBalanceMode) { whiteBalance = mode }

fun CameraSource.setZoom(factor: Float) { zoom = factor }

fun LocalCameraSource(
    cameraManager: CameraManager, context: Context, requestedWidth: Int, requestedHeight: Int,
    isScreenPortrait: Boolean, audioSource: AudioSource, logger: Logger, tag: String
) = LocalCameraSource(cameraManager, context, requestedWidth, requestedHeight, isScreenPortrait, audioSource, logger, tag)

/** A bitrate in bits per second as the bitrate badge shows it: "2.0 Mb", "512 kb". */
fun Int.toBitrateSpeedString(): String =
    if (this >= 1024 * 1024) String.format(Locale.US, "%.1f Mb", this / (1024f * 1024f)) else "${this / 1024} kb"

/** The camera source the preview publishes once built. */
private class SourceHolder : MutableValue<Source?> {
    /**
     * Volatile, so a source set on one thread is seen by reads on another without locking.
     */
    @Volatile private var source: Source? = null
    /**
     * Null until the preview has built and published its source.
     */
    override fun getValue(): Source? = source
    override fun setValue(t: Source?) { source = t }
}

/** The preview presenter as the preview fragment builds it: its badges, its preview and its renderer. */
internal fun ExternalCameraPreviewPresenter(
    screenInteractor: AppInteractor,
    params: ExternalStreamParameters,
    audioPermissionAdapter: LabelledControl,
    cameraPermissionAdapter: LabelledControl,
    liveBadgeAdapter: VisibleControl,
    recordBadgeAdapter: VisibleControl,
    liveRecordBadgeAdapter: VisibleControl,
    standbyBadgeAdapter: VisibleControl,
    @Suppress("UNUSED_PARAMETER") previewAdapter: TexturePreviewAdapter,
    localRecordFinishedAlertAdapter: () -> Unit,
    renderer: RendererContract,
    streamBitrateChangeAction: (Int, VideoBitrateQuality, Boolean) -> Unit,
): BasePresenter = ExternalCameraPreviewPresenter(
    screenInteractor, params, audioPermissionAdapter, cameraPermissionAdapter,
    streamingView = liveBadgeAdapter, standbyView = recordBadgeAdapter, liveView = liveRecordBadgeAdapter,
    idleView = standbyBadgeAdapter, cameraSourceState = SourceHolder(), onClosed = localRecordFinishedAlertAdapter,
    streamSession = renderer, onBitrateChanged = streamBitrateChangeAction,
)
