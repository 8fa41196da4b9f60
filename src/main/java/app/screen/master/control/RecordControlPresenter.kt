/*
 * Drives the start and stop controls of a live stream recording. Button taps start or stop the
 * stream through the session's transition state, and the presenter copies the outcome into the
 * shared live, recording and elapsed-time values and into button visibility. Starting is
 * asynchronous: the stream service's callback, stream creation and a preview toggle must each
 * succeed before the recording start time is set and the elapsed-time tick begins. Stopping
 * reports elapsed seconds to the tracker, clears the start time and render surface, and then stops
 * the stream and any remote cameras. The speaker button and an audio observer keep the mute icon
 * in step with the session's audio source.
 */
package app.screen.master.control

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import app.interactor.session
import app.interactor.stream
import app.screen.NavigationTarget
import app.reactive.MutableValue
import com.recngo.release.R
import ui.ItemListControl
import ui.LabelledControl
import ui.PanelControl
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.Transition
import domain.source.AudioSource
import domain.streaming.VideoBitrateQuality
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.control.SpinnerAdapter
import rendering.RendererContract
import app.ui.base.BasePresenter

class RecordControlPresenter(
    private val interactor: AppInteractor,
    private val liveState: MutableValue<Boolean>,
    private val recordingState: MutableValue<Boolean>,
    private val elapsedTime: MutableValue<Int?>,
    private val startButton: PanelControl,
    private val stopButton: PanelControl,
    private val transitionSpinner: ItemListControl<Transition.TransitionType?>,
    audioMixButton: PanelControl?,
    speakerButton: PanelControl,
    private val speakerIcon: ImageView,
    private val surfaceHolder: LabelledControl,
    private val facebookStateListener: (Boolean) -> Unit,
    val onDelayComplete: () -> Unit,
    private val onTransitionReset: () -> Unit,
    private val onStartCancelled: () -> Unit,
    private val onStartRejected: () -> Unit,
    private val onStreamStopped: () -> Unit,
    private val onRecordingReset: () -> Unit,
    val onStreamStatusChanged: (Int, VideoBitrateQuality, Boolean) -> Unit,
    private val onProjectUpdated: (ProjectInfo) -> Unit,
    private val renderer: RendererContract
) : BasePresenter() {

    /**
     * Project the controls act on. It stays null until setProjectInfo runs, and while it is null
     * the start callback and stop tracking skip their project-specific work.
     */
    internal var projectInfo: ProjectInfo? = null
    /**
     * Posts quality updates and elapsed-time ticks onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Uptime in milliseconds when the stream went live. It is null whenever nothing is recording,
     * which is how updateElapsedTime and stopStreamRecord tell an active recording apart.
     */
    private var recordStartTime: Long? = null
    /**
     * Disposers for the current transition-spinner observer. The list is empty only before the
     * first setProjectInfo, which forces that first subscription.
     */
    private val observerHandles = mutableListOf<() -> Unit>()
    /**
     * Uptime when the latest Facebook stream close began. It stays 0 until then, so
     * runAfterMinimumDelay sees a negative delay once uptime passes one second.
     */
    private var stopTimeMillis: Long = 0L

    init {
        // Resets the shared values to idle before any subscription exists, so later observers
        // start from not recording and zero elapsed time.
        recordingState.value = false
        elapsedTime.value = 0
        // (false, true) gives liveState false, with start visible and enabled and stop hidden.
        setControlsState(false, true)
        onRecordingReset()

        (startButton as ButtonAdapter).observe(::startStreamRecord).also { addSubscription(it) }

        (stopButton as ButtonAdapter).observe(::stopStreamRecord).also { addSubscription(it) }

        (transitionSpinner as SpinnerAdapter<Transition.TransitionType?, *>).setItems(listOf(Transition.TransitionType.SlideInFromRight, Transition.TransitionType.SlideInFromTop, Transition.TransitionType.SlideInFromBottom, Transition.TransitionType.SlideInFromLeft, Transition.TransitionType.FadeIn))
        // No transition is selected until setProjectInfo supplies the project's value.
        transitionSpinner.value = null

        // The audio-mix button is optional; when it is null, no subscription is made.
        audioMixButton?.let {
            (audioMixButton as ButtonAdapter)
                .observe {
                    interactor.navigator.navigate(NavigationTarget.Master.AudioMix)
                }.also { addSubscription(it) }
        }

        (speakerButton as ButtonAdapter)
            .observe {
                // Reads the session's current audio source on each tap instead of keeping one, so
                // the toggle acts on whichever source the session holds at that moment.
                val audio = interactor.session().audio.current()
                audio.setMuted(!audio.isMuted())

                // The icon follows the state read back after setMuted. For example, a tap on an
                // unmuted source mutes it and shows ic_speaker_off.
                speakerIcon.setImageResource(
                    if (audio.isMuted()) R.drawable.ic_speaker_off
                    else R.drawable.ic_speaker_on
                )
            }
            .also { addSubscription(it) }

        // Keeps the icon in sync when the mute state changes outside this button, for the source
        // current at construction. The cast requires the interactor to be a BaseInteractor, or a
        // ClassCastException is thrown.
        AudioSource.observe(
            (interactor as BaseInteractor).session.audio.current(),
            onMutedChanged = { muted: Boolean ->
                speakerIcon.setImageResource(
                    if (muted) R.drawable.ic_speaker_off
                    else R.drawable.ic_speaker_on
                )
            }
        ).also { addSubscription(it) }
    }

    /**
     * Stores the project and, when needed, rebinds the transition spinner. A change made while
     * live then yields an updated project copy, and a change made while offline is undone.
     */
    fun setProjectInfo(info: ProjectInfo?) {
        this.projectInfo = info
        // Re-subscribes when the transition differs or on the first call. Earlier observers are
        // disposed before observerHandles is cleared.
        if (transitionSpinner.value != projectInfo?.videoTransition || observerHandles.size == 0) {
            observerHandles.forEach { it() }
            observerHandles.clear()
            transitionSpinner.value = projectInfo?.videoTransition
            // Read after the write above, so it holds the project's transition, or null when there
            // is no project.
            val previous = transitionSpinner.value
            // While live, a pick that differs from the project's transition goes out as a copy
            // through onProjectUpdated. Nothing is written back here, so projectInfo changes only
            // when setProjectInfo is called again.
            transitionSpinner.observe { value ->
                if (interactor.session().live.isLive()) {
                    projectInfo?.let { present ->
                        if (present.videoTransition != value) {
                            // The cast requires the picked type to be an EnterType; null passes
                            // the nullable cast.
                            val updated = present.copy(videoTransition = value as Transition.TransitionType.EnterType?)
                            onProjectUpdated(updated)
                        }
                    }
                } else if (value != previous) {
                    // Offline, the spinner is reverted to the project's value and
                    // onTransitionReset reports it. If this write reaches the observer again,
                    // value equals previous, so nothing more happens.
                    transitionSpinner.value = previous
                    onTransitionReset()
                }
            }
                .also { observerHandles.add(it) }
                .also { addSubscription(it) }
        }

    }

    /**
     * With no start time, the elapsed value is reset to 0 and no tick is scheduled. Otherwise
     * elapsed is the given value or uptime minus start: start 10000 and now 13500 give 3500 ms,
     * and the next update is posted at uptime 10000 + 3500 + 1000 = 14500.
     */
    fun updateElapsedTime(elapsed: Long?) {
        recordStartTime?.let { startTime ->
            val time = elapsed ?: SystemClock.uptimeMillis() - startTime
            // elapsedTime holds milliseconds narrowed to Int.
            elapsedTime.value = time.toInt()
            // No further ticks are posted once the presenter is disposed.
            if (!isDisposed) {
                mainHandler.postAtTime(
                    DelayedRecordUpdate(this, time),
                    startTime + time + 1000
                )
            }
        } ?: run { elapsedTime.value = 0 }
    }

    /**
     * liveState is true while recording or while controls are disabled. So (false, false), used
     * during stream setup, still counts as live, with start shown but disabled; (true, true) shows
     * an enabled stop button.
     */
    fun setControlsState(isRecording: Boolean, isEnabled: Boolean) {
        liveState.value = isRecording || !isEnabled
        recordingState.value = isRecording

        startButton.setVisible(!isRecording)
        startButton.setEnabled(isEnabled)
        stopButton.setVisible(isRecording)
        stopButton.setEnabled(isEnabled)
    }

    fun startStreamRecord() {
        when {
            // The quickstart project opens the QuickStream screen instead of starting here.
            projectInfo?.id == "project-quickstart" ->
                interactor.navigator.navigate(NavigationTarget.QuickStream)

            else -> doStartRecord()
        }
    }

    fun doStartRecord() {
        // The quickstart project proceeds even when the service reports it did not start; any
        // other project proceeds only when started is true.
        interactor.stream().start { started: Boolean ->
            if (projectInfo?.id == "project-quickstart" || started) {
                // With no project, nothing happens past this point, and onStartCancelled is not
                // called either.
                projectInfo?.let { stream ->
                    setControlsState(false, false)
                    // Controls are disabled first and stay that way while stream creation is
                    // pending.
                    interactor.session().transitionState.startStream(
                        projectInfo = stream,
                        createSuccess = {
                            interactor.session().transitionState.surface()?.let { surface ->
                                surfaceHolder.setToggleListener { isPreviewActive: Boolean ->
                                    if (isPreviewActive || stream.localRecord == null) {
                                        // Going live needs the preview active or no local record
                                        // configured. The surface is attached to the renderer
                                        // before quality observation begins.
                                        renderer.setSurface(surface)
                                        // Quality callbacks are re-posted to the main thread as
                                        // QualityChangeTask instances carrying the three values.
                                        interactor.session().transitionState.observeQuality { bitrateQuality: Int, quality: VideoBitrateQuality, isAdaptive: Boolean ->
                                            mainHandler.post(
                                                QualityChangeTask(this@RecordControlPresenter,
                                                    bitrateQuality,
                                                    quality,
                                                    isAdaptive
                                                )
                                            )
                                        }
                                        interactor.session().transitionState.setLive(isPreviewActive)
                                        interactor.session().tracker.streamStarting(stream)
                                        // lastAired is stamped with wall-clock time, while the
                                        // elapsed timer uses uptime.
                                        onProjectUpdated(stream.copy(
                                            lastAired = System.currentTimeMillis()
                                        ))
                                        // Remote cameras start only when the project records
                                        // remotely, with one call per RemoteCamera source, each
                                        // tied to this project's id.
                                        if (stream.remoteRecord) {
                                            stream.sources
                                                .filterIsInstance<SourceInfo.RemoteCamera>()
                                                .forEach {
                                                    interactor.session().remoteCameras.start(it.id, stream.id)
                                                }
                                        }
                                        // The start time must be set before updateElapsedTime,
                                        // which would otherwise reset the display to 0 and
                                        // schedule no tick.
                                        recordStartTime = SystemClock.uptimeMillis()
                                        setControlsState(true, true)
                                        updateElapsedTime(null)
                                        // Reports the bitrate, quality and adaptive flag as they
                                        // stand at start, before any observed change arrives.
                                        interactor.session().transitionState.let { state ->
                                            onStreamStatusChanged(
                                                state.bitrate(),
                                                state.quality(),
                                                state.isAdaptive()
                                            )
                                        }
                                    } else {
                                        // A rejected toggle returns the controls to idle and
                                        // enabled.
                                        onStartRejected()
                                        setControlsState(false, true)
                                    }
                                }
                            }
                        },
                        createError = { error: ApiError.RtmpStreamSetupError ->
                            interactor.logger().error(error.toString())
                            setControlsState(false, true)
                            onRecordingReset()
                        },
                        facebookCreate = {
                            interactor.logger().info("Publishing Facebook stream...")
                            facebookStateListener(true)
                        },
                        promptFacebook = {
                            interactor.logger().info("Stream published")
                            runAfterMinimumDelay(this@RecordControlPresenter, {})
                        }
                    )
                }
            } else {
                // Reached for a non-quickstart project the service did not start; the controls are
                // left as they were.
                onStartCancelled()
            }
        }
    }

    /**
     * Finishes a recording in a fixed order: tracking, local reset, surface release, stream stop,
     * then remote cameras.
     */
    fun stopStreamRecord() {
        // Elapsed seconds are truncated, so 125700 ms since start reports 125. With no start time,
        // nothing is tracked.
        if (recordStartTime != null) {
            projectInfo?.let { loadedProject ->
                interactor.session().tracker.streamEnded(
                    resources = loadedProject.sources,
                    layers = loadedProject.layers,
                    elapsed = ((SystemClock.uptimeMillis() - recordStartTime!!) / 1000).toInt()
                )
            }
        }
        // Cleared before updateElapsedTime, so that call resets elapsed to 0 instead of scheduling
        // another tick.
        recordStartTime = null

        setControlsState(false, true)
        updateElapsedTime(null)
        onRecordingReset()

        // Detaches the renderer from the stream surface before the stream is stopped.
        renderer.setSurface(null)

        // stop returns whether a stop is under way, and only then is onStreamStopped called.
        // facebookStart records the close time that runAfterMinimumDelay measures from.
        val isStopping = interactor.session().transitionState.stop(
            facebookStart = {
                interactor.logger().info("Closing Facebook stream...")
                facebookStateListener(false)
                stopTimeMillis = SystemClock.uptimeMillis()
            },
            facebookStop = {
                interactor.logger().info("Stream closed")
                runAfterMinimumDelay(
                    presenter = this@RecordControlPresenter,
                    action = {})
            }
        )
        if (isStopping) {
            onStreamStopped()
        }

        projectInfo?.let { loadedSource ->
            if (loadedSource.remoteRecord) {
                // Mirrors the start path by stopping each RemoteCamera source when the project
                // records remotely.
                loadedSource.sources
                    .filterIsInstance<SourceInfo.RemoteCamera>()
                    .forEach {
                        interactor.session().remoteCameras.stop(it.id)
                    }
            }
        }
    }

    private companion object {
        // Runs the action no sooner than one second after the last stream close started
        fun runAfterMinimumDelay(presenter: RecordControlPresenter, action: () -> Unit) {
            // A close that started at 5000, with now at 5400, gives 600, so the task is posted 600
            // ms later. At 6200 the result is -200, and onDelayComplete and the action run at
            // once.
            val adjustedDelay = presenter.stopTimeMillis + 1000L - SystemClock.uptimeMillis()
            if (adjustedDelay > 0) {
                // On the waiting path, onDelayComplete is not called here; a TaskRunnable is
                // handed to a new main-looper handler instead.
                Handler(Looper.getMainLooper()).postDelayed(
                    TaskRunnable(presenter, action, 0),
                    adjustedDelay
                )
            } else {
                presenter.onDelayComplete()
                action()
            }
        }
    }
}
