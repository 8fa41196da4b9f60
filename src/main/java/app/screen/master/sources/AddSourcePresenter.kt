/*
 * Turns the add-source panel's buttons and picker results into new sources on the current project.
 * Each choice builds a SourceInfo, passes an updated copy of the project to projectUpdater, adds
 * the source to the camera hub and navigates back to the main screen. Everything depends on the
 * project property: while it is null, picks and camera taps change nothing. Remote cameras come
 * from two places: the stored list, replayed in init and on each project assignment, and the hub's
 * live stream, posted to the main thread before their buttons are wired. Every subscription is
 * kept through addSubscription.
 */
package app.screen.master.sources

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import app.interactor.appContext
import app.interactor.cameraHub
import app.interactor.remoteCameras
import app.screen.NavigationTarget
import app.reactive.ButtonHost
import app.reactive.Launcher
import app.reactive.Observable
import com.recngo.release.R
import domain.model.ProjectInfo
import domain.model.SourceInfo
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.activity.ActivityResultAdapter
import framework.viewmodel.adapter.control.ButtonAdapter
import app.ui.base.BasePresenter
import ui.LabelledControl
import ui.PanelControl

class AddSourcePresenter(
    private val interactor: AppInteractor,
    private val cameraButton: PanelControl,
    localCameraAddedState: Observable<Boolean>,
    videoButton: PanelControl,
    photoButton: PanelControl,
    closeButton: PanelControl,
    private val cameraResolver: (String) -> ButtonHost,
    private val selectCameraEvent: LabelledControl,
    private val localCameraEvent: LabelledControl,
    private val photoPicker: Launcher<Unit?, Uri?>,
    private val videoPicker: Launcher<Unit?, Uri?>,
    private val sourceAlreadyAdded: (List<SourceInfo>) -> Boolean,
    private val projectUpdater: (ProjectInfo) -> Unit
) : BasePresenter() {

    /**
     * Setting this replays every stored remote camera through initRemoteCamera, even when the
     * value is the same or null.
     */
    var project: ProjectInfo? = null
        set(value) {
            field = value
            // The fragment drops the remote camera buttons on every source change: the connected
            // cameras get theirs again.
            (interactor as BaseInteractor).framework.remoteCameras.load()?.forEach { initRemoteCamera(it) }
        }

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        (localCameraAddedState as DataModels.Value<Boolean>).observe {
            // A true state, meaning a local camera is already added, hides the camera button.
            cameraButton.setVisible(!it)
        }.let {
            addSubscription(it)
        }

        // Camera
        (cameraButton as ButtonAdapter).observe {
            // Listeners are installed in a chain here. A tap arms the select toggle, and that
            // toggle turning on arms the local camera toggle. Only the local camera toggle turning
            // on creates the source, and each tap installs the listeners again.
            selectCameraEvent.setToggleListener {
                if (it) {
                    localCameraEvent.setToggleListener {
                        if (it) {
                            // The id is a fixed prefix plus the current millisecond time, for
                            // example local-camera-123.
                            val source = SourceInfo.LocalCamera(
                                id = System.currentTimeMillis().let { "local-camera-$it" },
                                name = interactor.appContext.getString(R.string.source_selector_local_camera)
                            )
                            project?.let {
                                // The copy appends the source without checking for duplicates and
                                // stamps lastOpened with the same clock.
                                projectUpdater(it.copy(
                                    lastOpened = System.currentTimeMillis(),
                                    sources = it.sources + source
                                ))
                                // The selector navigates away before the hub learns of the source;
                                // closeSelector can act because project is non-null inside this
                                // let.
                                closeSelector()
                                interactor.cameraHub.sources += source
                            }
                        }
                    }
                }
            }
        }.let {
            addSubscription(it)
        }

        // Video
        (videoButton as ButtonAdapter).observe {
            // The picker takes no input; its result arrives through resultEvent below.
            videoPicker.launch(null)
        }.let {
            addSubscription(it)
        }
        (videoPicker as ActivityResultAdapter<*, *, Uri?>).resultEvent.observe {
            // A null Uri adds nothing and leaves the selector open.
            it?.let { uri ->
                project?.let {
                    // The picked Uri is stored in its string form.
                    val source = SourceInfo.LocalVideo(
                        id = System.currentTimeMillis().let { "local-video-$it" },
                        name = interactor.appContext.getString(R.string.source_selector_local_video),
                        uri = uri.toString()
                    )
                    projectUpdater(it.copy(
                        lastOpened = System.currentTimeMillis(),
                        sources = it.sources + source
                    ))
                    closeSelector()
                    interactor.cameraHub.sources += source
                }
            }
        }.let {
            addSubscription(it)
        }

        // Photo
        (photoButton as ButtonAdapter).observe {
            photoPicker.launch(null)
        }.let {
            addSubscription(it)
        }
        (photoPicker as ActivityResultAdapter<*, *, Uri?>).resultEvent.observe {
            it?.let { uri ->
                project?.let {
                    // Same flow as video, but it produces a LocalImage with a local-image prefix.
                    val source = SourceInfo.LocalImage(
                        id = System.currentTimeMillis().let { "local-image-$it" },
                        name = interactor.appContext.getString(R.string.source_selector_local_image),
                        uri = uri.toString()
                    )
                    projectUpdater(it.copy(
                        lastOpened = System.currentTimeMillis(),
                        sources = it.sources + source
                    ))
                    closeSelector()
                    interactor.cameraHub.sources += source
                }
            }
        }.let {
            addSubscription(it)
        }

        // Remote Cameras
        (interactor as BaseInteractor).framework.remoteCameras.load()?.let {
            it.forEach {
                initRemoteCamera(it)
            }
        }
        // Each newly reported camera is handled on the main thread
        interactor.cameraHub.remoteCameras.subscribe({
            // Errors from the stream are ignored by the empty second callback.
            mainHandler.post(CameraConnectTask(this, it))
        }, {
        }).let {
            addSubscription(it)
        }

        (closeButton as ButtonAdapter).observe {
            // Leaves the selector without adding anything.
            closeSelector()
        }.let {
            addSubscription(it)
        }
    }

    /**
     * Navigates to the main master screen using the project's orientation and id; it does nothing
     * while project is null.
     */
    fun closeSelector() {
        project?.let {
            interactor.appContext.navigate(NavigationTarget.Master.Main(it.orientation, it.id))
        }
    }

    /**
     * Carries the presenter and camera so initRemoteCamera runs later on the main looper.
     */
    class CameraConnectTask(val presenter: AddSourcePresenter, val camera: SourceInfo.RemoteCamera) : Runnable {
        override fun run() {
            presenter.initRemoteCamera(camera)
        }
    }

    /**
     * Each call adds another subscription, so a camera replayed on several project assignments
     * gets several observers on its button host.
     */
    fun initRemoteCamera(camera: SourceInfo.RemoteCamera) {
        cameraResolver(camera.name).observe {
            project?.let {
                // The check sees the sources with this camera added. When it returns true, the
                // camera is neither stored nor sent to the hub.
                if (camera !in it.sources && sourceAlreadyAdded(it.sources + camera).not()) {
                    projectUpdater(it.copy(
                        lastOpened = System.currentTimeMillis(),
                        sources = it.sources + camera
                    ))
                    interactor.cameraHub.sources += camera
                }
                // The selector closes whether or not the camera was added.
                closeSelector()
            }
        }.let {
            addSubscription(it)
        }
    }
}
