/*
 * Builds the settings screen for one source by inflating that source's content layout into a
 * shared frame and wiring its controls to presenters, which it keeps in the fragment's presenters
 * list. The toolbar presenter gets the back, title, edit and delete views plus two dialogs, and
 * calls back here to delete or rename the source. Both callbacks change the active project held by
 * the activity-scoped MasterViewModel. Subclasses can call initAudioControl to add an audio row
 * whose slider, mute button and equalizer are driven by that same project. The companion factory
 * chooses the fragment class and layout from the source's type.
 */
package app.screen.master.sourcesettings

import android.content.Context
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import app.interactor.services
import app.screen.NavigationTarget
import app.screen.master.MasterViewModel
import app.screen.master.audiomix.AudioControlPresenter
import app.screen.master.sourcesettings.SourceSettingsToolbarPresenter.PropertyEdit
import app.screen.projects.subscription.SubscriptionRequiredDialog
import com.google.android.material.slider.Slider
import com.recngo.release.R
import domain.model.SourceInfo
import domain.model.SourceInfo.CameraInfo
import domain.model.SourceInfo.LocalImage
import domain.model.SourceInfo.LocalVideo
import domain.source.AudioSource
import domain.source.SourceApi
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.control.SliderAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.dialog.InputDialogAdapter
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.TextActionAdapter
import tracking.AnalyticsTracker
import utils.distinctBy
import equalizer.EqualizerTextureRenderer
import mute.MuteIconBinder
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

open class SourceSettingsFragment<T : SourceInfo>(@LayoutRes val layoutResId: Int) : BaseFragment<T>(R.layout.source_settings_frame) {

    /**
     * Set in onAttach from the host activity, which must be a BaseActivity or the cast throws; it
     * is then handed to each audio presenter.
     */
    lateinit var transitionComplete: DataModels.Value<Boolean>

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        transitionComplete = (requireActivity() as BaseActivity).transitionComplete
    }


    /**
     * Final, so every subclass reports the same screen name, once on each resume.
     */
    final override fun onResume() {
        super.onResume()
        analytics.trackScreen("source_settings")
    }

    /**
     * Koin's sharedViewModel scopes this to the activity, so sibling fragments see the same active
     * project.
     */
    val viewModel: MasterViewModel by sharedViewModel()
    val sourceService: SourceApi by inject()
    private val analytics: AnalyticsTracker by inject()
    /**
     * The adapter gets a lambda that returns this property rather than the value itself, so it can
     * refer to itself after construction; the texts must be set before build().
     */
    private val confirmDeleteDialog: DialogAdapter<*> = DialogAdapter(this, { confirmDeleteDialog }).apply {
        titleText = fromResource(R.string.delete_source_title)
        messageText = fromResource(R.string.delete_source_message)
        positiveText = fromResource(R.string.toolbar_delete)
        build()
    }
    /**
     * The binder fills the title, shows an empty unit when PropertyEdit has none, and seeds the
     * input with the initial value. The result lambda yields the text only when it is non-null and
     * the flag is true, otherwise null.
     */
    private val editTitleDialog: InputDialogAdapter<SourceSettingsFragment<T>, PropertyEdit, String?> = InputDialogAdapter(
        this,
        { layout: View, params: PropertyEdit ->
            layout.findViewById<TextView>(R.id.title)!!
                .text = params.title
            layout.findViewById<TextView>(R.id.unit)!!.text = params.unit ?: ""
            EditTextAdapter(layout.findViewById<EditText>(R.id.input)!!)
                .apply { setValue(params.initialValue) }
        },
        { getString(R.string.layer_editor_dialog_save) },
        { getString(R.string.layer_editor_dialog_cancel) },
        { editTitleDialog },
        { _, value, flag -> if (value != null && flag) value else null }
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Inflate the layout for this view, then add it to the parent
        val parent = view.findViewById<NestedScrollView>(R.id.source_settings_content)
        layoutInflater.inflate(layoutResId, parent, true)
        analytics.trackViewCreated("source_settings")

        val interactor = viewInteractor
        val sourceInfo = requireParams()

        // findViewById may return null for a layout without that view, so each toolbar adapter is
        // nullable and the presenter gets null.
        val backButton = view.findViewById<View>(R.id.back)?.let { ButtonAdapter(it) }

        val toolbarTitle = view.findViewById<TextView>(R.id.title)?.let { TextActionAdapter(it) }

        val editButton = view.findViewById<View>(R.id.edit_image)?.let { ButtonAdapter(it) }
        val deleteButton = view.findViewById<View>(R.id.delete)?.let { ButtonAdapter(it) }

        // On delete, the removal observer is registered and the screen cleared and navigated away
        // before the service call, so it is already watching when the project changes.
        val presenter = SourceSettingsToolbarPresenter(
            interactor,
            sourceInfo,
            backButton,
            toolbarTitle,
            editButton,
            deleteButton,
            confirmDeleteDialog,
            editTitleDialog,
            onDelete = { sourceId ->
                viewModel.activeProjectObservable.observe(
                    viewLifecycleOwner,
                    SourceRemovalObserver(this, sourceId)
                )
                viewInteractor.services.selection.clear()
                viewInteractor.navigator.navigate(NavigationTarget.Master.SourceSettings(null))
                viewInteractor.services.sourceEvents.onSourceRemoved(sourceId)
                sourceService.delete(sourceId)
            },
            onNameChanged = { sourceId, name ->
                viewModel.activeProjectObservable.value?.let { project ->
                    val sources = project.sources.toMutableList()
                    // Example: sources [a, b] renaming b gives [a, renamed b] at index 1. With no
                    // match the list is left unchanged.
                    val source = sources.firstOrNull { it.id == sourceId }
                    // A renamed copy replaces it: the current project's source stays as it was, so the
                    // source list sees the change.
                    source?.let { sources[sources.indexOf(it)] = it.renamed(name) }
                    // Runs even when no source matched, in which case only lastOpened changes.
                    viewModel.updateProject(
                        project.copy(
                            lastOpened = System.currentTimeMillis(),
                            sources = sources
                        )
                    )
                }
            }
        )
        presenters.add(presenter)
    }

    /** The audio row of a camera's settings: its microphone. */
    @JvmName("initAudioControlOf")
    fun View.initAudioControl(caption: String, hasSquircleBackground: Boolean) =
        initAudioControl(this, caption, hasSquircleBackground)

    /**
     * isMicrophone picks microphone icons over speaker icons; the extension above passes its third
     * argument here.
     */
    fun initAudioControl(view: View, caption: String, isMicrophone: Boolean) {
        view.findViewById<TextView>(R.id.caption)!!.text = caption
        // Maps the project to the source whose id matches this fragment's argument, and distinctBy
        // lets the callback fire only when that source changes.
        val sourceObserver = { callback: (AudioSource?) -> Unit ->
            viewModel.activeProjectObservable.distinctBy { projectInfo ->
                projectInfo?.sources?.find { sourceInfo -> sourceInfo.id == argument?.id }
            }
                .observe(viewLifecycleOwner, SourceSelectionObserver(this, callback))
        }

        val equalizerTextureRenderer = EqualizerTextureRenderer(
            view.findViewById<TextureView>(R.id.equalizer)!!,
            0.4f
        )
        // The slider is set to 0.8 in a post, after layout. Its label truncates, so 0.8 shows
        // "80%" and 0.456 shows "45%".
        val seekBarAdapter = SliderAdapter(
            view.findViewById<Slider>(R.id.slider)!!.apply { post { this.value = 0.8f } },
            { (it * 100).toInt()
                .toString() + "%" },
            view.findViewById<View>(R.id.slider_thumb)!!,
            false
        )
        val muteImageAdapter = MuteIconBinder(
            view,
            view.findViewById<ImageView>(R.id.mute)!!,
            if (isMicrophone) R.drawable.ic_microphone_on else R.drawable.ic_speaker_on,
            if (isMicrophone) R.drawable.ic_microphone_off else R.drawable.ic_speaker_off
        )

        val muteButton = ButtonAdapter(view.findViewById(R.id.mute)!!)

        // Only external sources require an active subscription to be controlled
        val isExternal = false
        // The last lambda returns true when control is refused. With isExternal false, !isExternal
        // is true, so access is granted, the lambda returns false and no dialog opens.
        val presenter = AudioControlPresenter(
            sourceObserver,
            equalizerTextureRenderer,
            seekBarAdapter,
            muteImageAdapter,
            muteButton,
                        transitionComplete ,
            { (!isExternal || viewInteractor.services.subscription.isActive()).also { isValueGranted ->
                if (!isValueGranted) {
                    // The subscription dialog opens only while the fragment still has an activity.
                    activity?.let {
                        SubscriptionRequiredDialog
                            .show(it, viewInteractor.services.subscription.getPlan())
                    }
                }
            }.not() })
        presenters.add(presenter)
    }

    companion object {
        /**
         * A camera gets CameraSettingsFragment, a local video gets VideoSettingsFragment, and a
         * local image gets this base class with the image layout. In each case the source is
         * stored as the argument.
         */
        fun createFragment(source: SourceInfo): Fragment =

            when (source) {
                is CameraInfo -> CameraSettingsFragment().apply { argument = source }
                is LocalVideo -> VideoSettingsFragment().apply { argument = source }
                is LocalImage -> SourceSettingsFragment<SourceInfo>(R.layout.source_settings_image).apply { argument = source }
            }
    }
}
