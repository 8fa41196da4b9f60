/*
 * Binds one source's list row to its state: the name, type indicators, battery and quality icons,
 * and the selection, transition and reconnect markers. All wiring happens in the constructor. It
 * sets the initial visibility, observes the active-source LiveData, and routes the settings button
 * to navigation. For remote cameras it also follows connect and disconnect events and rebuilds the
 * source after each reconnect. The source is then published to sourceState and its preview
 * attached, at once or after local camera permissions are granted.
 */
package app.screen.master.sources

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import app.interactor.remoteCameras
import app.interactor.previews
import app.interactor.sourceSettings
import app.screen.NavigationTarget
import app.screen.master.MasterViewModel
import app.screen.master.toSource
import app.reactive.ButtonHost
import app.reactive.MutableValue
import ui.LabelledControl
import ui.ValueHolder
import ui.VisibleControl
import domain.model.SourceInfo
import domain.source.Source
import domain.streaming.VideoBitrateQuality
import domain.streaming.source.remotecamera.RemoteCameraSource
import kotlinx.coroutines.delay
import app.ui.base.BasePresenter

class SourceItemPresenter(
    val interactor: AppInteractor,
    val sourceInfo: SourceInfo,
    private var source: Source?,
    private val sourceState: MutableValue<Source?>,
    sourceName: MutableValue<String>,
    settingsButton: ButtonHost,
    cameraIndicator: VisibleControl,
    private val batteryLevel: ValueHolder<Float?>,
    localVideoIndicator: VisibleControl,
    localImageIndicator: VisibleControl,
    selectionMarker: VisibleControl,
    transitioningMarker: VisibleControl,
    reconnectingMarker: VisibleControl,
    private val normalQualityIcon: VisibleControl,
    private val mediumQualityIcon: VisibleControl,
    private val lowQualityIcon: VisibleControl,
    private val noQualityIcon: VisibleControl,
    private val cameraPermission: LabelledControl,
    private val audioPermission: LabelledControl,
    activeSource: LiveData<MasterViewModel.SourceSwitchAction>,
    val lifecycleOwner: LifecycleOwner,
    private val sourceFactory: (SourceInfo) -> Source?
) : BasePresenter() {

    /**
     * Bound to the main looper, so posted marker tasks run on the UI thread; both connection
     * callbacks share it, so clearing it cancels any pending hide.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        sourceName.value = sourceInfo.name
        // Battery shows only for remote cameras, while the camera indicator shows for every type
        // except the local camera.
        batteryLevel.isVisible = sourceInfo is SourceInfo.RemoteCamera
        localVideoIndicator.isVisible = sourceInfo is SourceInfo.LocalVideo
        localImageIndicator.isVisible = sourceInfo is SourceInfo.LocalImage
        cameraIndicator.isVisible = sourceInfo !is SourceInfo.LocalCamera

        if (sourceInfo is SourceInfo.RemoteCamera) {
            // Starts empty until the source's zoom callback writes a value.
            batteryLevel.value = null
        }

        // Passing null hides all four quality icons, since none of the compared values equals
        // null.
        updateQualityIndicator(null)

        selectionMarker.isVisible = false
        transitioningMarker.isVisible = false
        // Both markers start hidden and change only through the observer, which gets this
        // presenter and the same two controls.
        activeSource.observe(lifecycleOwner, SourceItemStateObserver(transitioningMarker, this, selectionMarker))

        reconnectingMarker.isVisible = false
        settingsButton.observe {
            interactor.services().sourceSettings.prepare()
            interactor.navigator().navigate(NavigationTarget.Master.SourceSettings(sourceInfo))
        }.also {
            addSubscription(it)
        }

        if (sourceInfo is SourceInfo.RemoteCamera) {
            // Smart cast needed to reach framework; it throws ClassCastException if the interactor
            // is any other implementation.
            interactor as BaseInteractor
            // The marker starts visible when this camera is not currently found among the known
            // remote cameras.
            reconnectingMarker.isVisible = interactor.framework.remoteCameras.find(sourceInfo.id) == null
            interactor.framework.remoteCameras.observeConnections(
                {
                    // The callback fires for every remote camera, so events for other ids are
                    // ignored.
                    if (it.id == sourceInfo.id) {
                        // A reconnected camera needs a freshly created source
                        this.source = sourceFactory(sourceInfo)
                        (this.source as? RemoteCameraSource)?.apply {
                            onBitrateChanged = {
                                updateQualityIndicator(it)
                            }
                            onZoomChanged = { zoom ->
                                if (sourceInfo is SourceInfo.RemoteCamera) {
                                    batteryLevel.value = zoom.toFloat()
                                }
                            }
                        }
                        // Hides the marker after 1300 ms; a disconnect inside that window removes
                        // this task before it runs, so the marker stays visible.
                        handler.postDelayed(ReconnectHideTask(
                            reconnectingMarker,
                            this
                        ), 1300)
                    }
                },
                {
                    if (it.id == sourceInfo.id) {
                        // Connection callbacks may arrive off the main thread, so marker changes
                        // are posted to the main looper handler. A pending delayed hide is dropped first.
                        handler.removeCallbacksAndMessages(null)
                        handler.post(ReconnectShowTask(reconnectingMarker))
                    }
                }
            ).also {
                addSubscription(it)
            }
            (this.source as? RemoteCameraSource)?.apply {
                onBitrateChanged = {
                    updateQualityIndicator(it)
                }
                onZoomChanged = { zoom ->
                    if (sourceInfo is SourceInfo.RemoteCamera) {
                        batteryLevel.value = zoom.toFloat()
                    }
                }
            }
        }

        if (sourceInfo is SourceInfo.LocalCamera) {
            // Audio is requested only after camera permission is granted, and denying either
            // leaves the source unattached and the preview empty.
            cameraPermission.request { result ->
                if (result) {
                    audioPermission.request { granted ->
                        if (granted) {
                            attachSourceToPreview()
                        }
                    }
                }
            }
        } else {
            attachSourceToPreview()
        }
    }

    override fun clearSource() {
        // Only clears the shared value; no preview detach happens here.
        sourceState.value = null
    }

    fun attachSourceToPreview() {
        // With a null source, for example when the factory returned null on reconnect, nothing is
        // published and no preview is attached.
        source?.also {
            sourceState.value = it
            interactor.services().previews.attach(sourceInfo.id)
        }
    }

    /**
     * At most one icon is visible, because each one is compared against a different quality value.
     */
    private fun updateQualityIndicator(quality: VideoBitrateQuality?) {
        normalQualityIcon.isVisible = quality == VideoBitrateQuality.Normal
        mediumQualityIcon.isVisible = quality == VideoBitrateQuality.Medium
        lowQualityIcon.isVisible = quality == VideoBitrateQuality.Low
        noQualityIcon.isVisible = quality == VideoBitrateQuality.None
    }

    internal suspend fun markSelection(
        action: MasterViewModel.SourceSwitchAction?,
        selectionMarker: VisibleControl,
        transitioningMarker: VisibleControl
    ) {
        // Wait for the transition to finish before moving the selection marker
        delay(action?.transition?.duration ?: 0L)
        // For example, a null action waits 0 ms and then hides the selection; the marker shows
        // only when the target source id equals this row's id.
        selectionMarker.isVisible = action?.toSource?.id == sourceInfo.id
        transitioningMarker.isVisible = false
    }
}
