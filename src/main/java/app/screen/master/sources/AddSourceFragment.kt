/*
 * Shows the source choices for the active project: local camera, local video, local image, cancel,
 * and one button per remote source name. onAttach must run before onViewCreated, because it builds
 * the camera and audio permission adapters and the photo and video picker configs that the
 * presenter receives. Each remote button is inflated into the sources container through a factory
 * lambda. Source changes are checked by a subscription gate and then passed to
 * masterViewModel::updateProject. Two observers on the shared active project, each filtered to
 * changes in its source list, clear the remote buttons and feed the project to the presenter.
 */
package app.screen.master.sources

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.components.system.BaseFragment
import app.interactor.resultLauncher
import app.interactor.services
import app.screen.master.MasterViewModel
import app.screen.projects.subscription.SubscriptionRequiredDialog

import com.recngo.release.R

import java.util.Collections.singletonList as singletonListOf

import domain.model.SourceInfo

import framework.datamodel.event.DataModels.Value
import framework.viewmodel.adapter.activity.PermissionAdapter
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter

import kotlin.LazyThreadSafetyMode.NONE

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import picker.PhotoPickerConfig
import tracking.AnalyticsTracker
import utils.distinctBy

class AddSourceFragment : BaseFragment<Unit>(R.layout.source_selector_fragment) {

    /**
     * The view model is scoped to the host activity, so this fragment reads the same active
     * project as the activity's other screens.
     */
    private val masterViewModel by sharedViewModel<MasterViewModel>()

    /**
     * Handed to the presenter as its loading flag, starting at false.
     */
    val loading = Value(false)
    private val injectedService by inject<AnalyticsTracker>()

    /**
     * These four are assigned only in onAttach, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraPermission: PermissionAdapter
    private lateinit var audioPermission: PermissionAdapter

    private lateinit var selectPhotoRequest: PhotoPickerConfig
    private lateinit var selectVideoRequest: PhotoPickerConfig

    /**
     * Built on its first show call, which comes from the photo picker's failure callback; NONE
     * skips locking, so it must be used from one thread.
     */
    private val cannotSelectPhotoDialog: DialogAdapter<AddSourceFragment> by lazy(NONE) {
        DialogAdapter(this) { cannotSelectPhotoDialog }
            .apply {
                titleText =
                    fromResource(R.string.photo_select_fail_title)
                messageText =
                    fromResource(R.string.photo_select_fail_message)
                positiveText =
                    fromResource(R.string.dialog_ok)
            }
    }

    private val cannotSelectVideoDialog: DialogAdapter<AddSourceFragment> by lazy(NONE) {
        DialogAdapter(this) { cannotSelectVideoDialog }
            .apply {
                titleText =
                    fromResource(R.string.video_select_fail_title)
                messageText =
                    fromResource(R.string.video_select_fail_message)
                positiveText =
                    fromResource(R.string.dialog_ok)
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        cameraPermission = PermissionAdapter(context, this, Manifest.permission.CAMERA, null)
        audioPermission = PermissionAdapter(context, this, Manifest.permission.RECORD_AUDIO, null)

        // The trailing lambda is the failure callback; it shows the matching dialog.
        selectPhotoRequest = PhotoPickerConfig(context, this, interactor.resultLauncher, PhotoPickerConfig.MediaType.Photo) { cannotSelectPhotoDialog.show() }
        selectVideoRequest = PhotoPickerConfig(context, this, interactor.resultLauncher, PhotoPickerConfig.MediaType.Video) { cannotSelectVideoDialog.show() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val sourcesLayout = view.findViewById<ViewGroup>(R.id.sources)!!
        // The presenter adds the remote source buttons again, so the old ones are dropped first
        masterViewModel.activeProjectObservable
                .distinctBy { it?.sources }
                .observe(viewLifecycleOwner) {
                    // The view is read again here because the lambda can run when the fragment has
                    // no view, and the safe calls make that a no-op.
                    this@AddSourceFragment.view?.findViewById<ViewGroup>(R.id.sources)?.removeAllViews()
                }

        val presenter = AddSourcePresenter(
            interactor,
            ButtonAdapter(view.findViewById(R.id.local_camera)!!).apply {
                linkViews(singletonListOf(view.findViewById<View>(R.id.local_camera_separator)))
            },
            loading,
            ButtonAdapter(view.findViewById(R.id.local_video)!!),
            ButtonAdapter(view.findViewById(R.id.local_image)!!),
            ButtonAdapter(view.findViewById(R.id.cancel)!!),
            { name ->
                val item = LayoutInflater.from(sourcesLayout.context)
                        .inflate(R.layout.source_selector_remote_item, sourcesLayout, false) as TextView
                item.text = name
                sourcesLayout.addView(item)
                // The wrapped item is returned so the presenter can bind a click for that remote
                // source.
                ButtonAdapter(item)
            },
            cameraPermission,
            audioPermission,
            selectPhotoRequest,
            selectVideoRequest,
            { sources ->
                // Remote cameras need an active subscription; returns true when the change is blocked
                val allowed = interactor.services.subscription.isActive() ||
                        sources.filterIsInstance<SourceInfo.RemoteCamera>().isEmpty()
                // For example, with no active subscription and one RemoteCamera in the list,
                // allowed is false, so the dialog opens and true is returned; a list without
                // remote cameras always passes.
                if (!allowed) {
                    activity?.let { SubscriptionRequiredDialog.show(it, interactor.services.subscription.currentPlan()) }
                }
                !allowed
            },
            masterViewModel::updateProject
        )
        presenters.add(presenter)
        masterViewModel.activeProjectObservable.observe(viewLifecycleOwner, SourceListObserver(this, 0))

        // This observer is registered after the clearing one, and it sets presenter.project only
        // when the source list differs from the last one.
        masterViewModel.activeProjectObservable
                .distinctBy { it?.sources }
                .observe(viewLifecycleOwner, presenter::project::set)

        // The studio pin is read once, when the view is created.
        view.findViewById<TextView>(R.id.studio_pin)!!.text = interactor.services.studio.pin()
    }

    companion object
}
