/*
 * Holds the state of the open project and decides which video source is shown. prepareProject runs
 * first, and selectProject then waits for it before streaming the stored project into
 * activeProject. updateProject writes edits back and picks a new source when the current one is
 * removed. onSourceSelected and selectDefaultSource build a Source using the active project's
 * video size and post a SourceSwitchAction, starting and stopping remote camera streams around
 * each switch.
 */
package app.screen.master

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.framework.LayerStateChecker
import app.screen.NavigationTarget
import domain.cache.db.model.ProjectDataSource
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.Transition
import domain.services.FacebookService
import domain.source.Source
import domain.source.SourceApi
import domain.streaming.source.remotecamera.RemoteCameraSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import localvideo.FileVideoSource
import network.RemoteServer
import utils.EventLiveData
import utils.UserPreferences
import app.screen.master.prepareProject as prepareProjectBlock
import app.screen.master.selectProject as selectProjectBlock

class MasterViewModel(
  val source: ProjectDataSource,
  val projectPreparer: LayerStateChecker,
  private val sourceApi: SourceApi,
  private val remoteServerApi: RemoteServer,
  val settings: UserPreferences,
  val facebookConnectorApi: FacebookService
) : ViewModel() {

    val isLoading = MutableLiveData(false)

    val activeProject = MutableLiveData<ProjectInfo>()
    val activeProjectObservable: MutableLiveData<ProjectInfo>
        get() = activeProject

    val project: androidx.lifecycle.LiveData<ProjectInfo> get() = activeProject
    val isEditing: MutableLiveData<Boolean> get() = isLoading
    val navigationEvents = EventLiveData<NavigationTarget>()
    val navigationEventStream: EventLiveData<NavigationTarget>
        get() = navigationEvents

    val welcomeShownEvents = EventLiveData<Unit>()
    val reloadEvents = EventLiveData<Unit>()

    /**
     * This holds the last requested switch, and its to field is treated as the current source. It
     * is written with postValue, so a read right after a post can still see the previous action.
     */
    val sourceSwitchAction = MutableLiveData<SourceSwitchAction>()
    val sourceSwitchActionObservable: MutableLiveData<SourceSwitchAction>
        get() = sourceSwitchAction

    /**
     * Returns false if the new source equals the current target or if a remote camera's device is
     * not found. With no project and no target, both are null, so it also returns false. Otherwise
     * it returns true, even when no project is active and nothing is posted.
     */
    fun onSourceSelected(newSourceInfo: SourceInfo): Boolean {
        val currentSourceToSwitch = sourceSwitchActionObservable.value?.to
        val newSourceInstance = resolveSource(newSourceInfo)

        if (currentSourceToSwitch == newSourceInstance) {
            return false
        }

        // SETUP NEW SOURCE
        if (newSourceInstance is RemoteCameraSource) {
            // The device is looked up before streaming is requested, so an unknown device stops
            // the selection with nothing started.
            remoteServerApi.findDevice(newSourceInstance.sourceId) ?: return false
            viewModelScope.launch {
                remoteServerApi.setStreaming(newSourceInstance.sourceId, true)
            }
        }

        // The isStarted check keeps an already running file source from starting its decoder
        // twice.
        if (newSourceInstance is FileVideoSource && !newSourceInstance.isStarted.value) {
            newSourceInstance.decoder?.start2()
            newSourceInstance.isStarted.setValue(true)
        }

        // TEARDOWN OLD SOURCE
        if (currentSourceToSwitch == null) { // initial selection
            if (newSourceInstance != null) {
                sourceSwitchAction.postValue(SourceSwitchAction(newSourceInstance))
            }

        } else { // Switching sources

            // During a switch, if no project is active, the method reports success but posts no
            // action.
            val project = activeProjectObservable.value ?: return true
            // If videoTransition is set, the switch gets a 1000 ms enter transition; otherwise the
            // transition is null.
            val enterTransition = project.videoTransition?.let {
                Transition.Enter(
                    it,
                    1000
                )
            }

            if (newSourceInstance != null) {
                if (currentSourceToSwitch is RemoteCameraSource) {
                    viewModelScope.launch {
                        delay(enterTransition?.duration ?: 0) // keep the old stream running until the transition is over
                        // The device is checked again after the wait, and streaming is turned off
                        // only if the device is still found.
                        if (remoteServerApi.findDevice(currentSourceToSwitch.sourceId) != null) {
                            remoteServerApi.setStreaming(currentSourceToSwitch.sourceId, false)
                        }
                    }
                }


                sourceSwitchAction.postValue(
                    SourceSwitchAction(
                        from = currentSourceToSwitch,
                        to = newSourceInstance,
                        transition = enterTransition
                    )
                )
            }
        }

        return true
    }

    /**
     * Returns null when no project is active; otherwise the source is built at the project's video
     * width and height.
     */
    fun resolveSource(info: SourceInfo): Source? {
        val project = activeProjectObservable.value
        return if (project != null) {
            sourceApi.createSource(
                info,
                project.videoWidth,
                project.videoHeight
            )
        } else {
            null
        }
    }

    /**
     * This must run on the main thread, because it sets LiveData directly. It throws if a
     * different project is active.
     */
    fun updateProject(updated: ProjectInfo) {

        val activeProject = this.activeProject.value
        if (activeProject != null) {
            if (activeProject.id != updated.id) {
                throw IllegalStateException("Only the active project can be updated.")
            }

            // Only a shrinking source list triggers a new selection. For example, if three sources
            // become two and the current target's id is gone, or if there is no target, the first
            // source of the updated project is chosen.
            if (updated.sources.size < activeProject.sources.size) {
                val currentSource = sourceSwitchActionObservable.value?.to
                if (currentSource != null) {
                    if (updated.sources.firstOrNull { it.id == currentSource.id } == null) {
                        // ^ the current source is no longer part of the project
                        selectDefaultSource(updated)
                    }
                } else {
                    selectDefaultSource(updated)
                }
            }
        }

        if (this.activeProject.value != updated) {
            this.activeProject.value = updated
        }

        viewModelScope.launch {
            // The saved copy gets a new lastAired time, while the value held in memory keeps the
            // one passed in.
            val copy = updated.copy(
                lastAired = System.currentTimeMillis()
            )
            source.saveProject(copy)
        }
    }

    private var prepareJob: Job? = null

    /** Runs [prepareProjectBlock] for the opened project (watermark layer, lastOpened). */
    fun prepareProject(pid: String) {
        // The job is kept so selectProject can wait for it; a later call replaces the reference
        // without cancelling the earlier job.
        prepareJob = viewModelScope.launch { prepareProjectBlock(pid) }
    }

    /** Observes the project once it is prepared ([selectProjectBlock]). */
    fun selectProject(pid: String) {
        // The job is captured when this method is called, so a preparation started afterwards is
        // not waited for. join also returns if that job failed or was cancelled.
        val prepared = prepareJob
        viewModelScope.launch {
            prepared?.join()
            selectProjectBlock(pid)
        }
    }

    fun selectDefaultSource(updated: ProjectInfo) {
        val testSource = updated.sources.firstOrNull()
        if (testSource != null) {
            val instance = resolveSource(testSource)
            // No action is posted when the first source equals the current target. No sources or
            // no active project means nothing happens.
            if (instance != null && sourceSwitchAction.value?.to != instance) {
                sourceSwitchAction.postValue(SourceSwitchAction(instance))
            }
        }
    }

    fun navigate(target: NavigationTarget) {
        navigationEvents.setValue(target)
    }

    data class SourceSwitchAction(
        val from: Source?,
        val to: Source,
        val transition: Transition.Enter?,
    ) {
        constructor(to: Source) : this(from = null, to = to, transition = null)
    }
}
