/*
 * Builds the create/edit project screen. onViewCreated looks up each view, wraps it in a view
 * adapter (text fields, spinners, switches, a three-way privacy slider and an orientation picker)
 * and passes them all to an EditProjectPresenter. The presenter also receives the navigation
 * target, the host's shared edit state and callbacks, and is added to presenters. The target's
 * projectId picks the mode: with an id, the titles read as edit and the presenter gets the
 * matching project on every emission of the view model's visibleProjects. Without an id, the
 * titles read as create and the presenter gets null once. The host must implement EditStateOwner,
 * otherwise view creation throws.
 */
package app.screen.projects.projects

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import app.interactor.getInteractor
import app.interactor.parent
import app.screen.NavigationTarget
import app.screen.projects.projects.manager.ProjectManagerViewModel
import app.screen.projects.subscription.SubscriptionRequiredDialog
import app.reactive.MutableValue
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.activity.PermissionAdapter
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.control.SpinnerAdapter
import framework.viewmodel.adapter.dialog.ParamDialogAdapter
import framework.viewmodel.adapter.selector.CompoundButtonAdapter
import framework.viewmodel.adapter.selector.HorizontalSelectorSlider
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.KeyboardController
import framework.viewmodel.adapter.text.TextViewAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import ui.ValueHolder
import input.TextWatcherAdapter
import com.recngo.release.R
import tracking.AnalyticsTracker

class EditProjectFragment : BaseFragment<NavigationTarget.EditProject>(R.layout.edit_project_fragment) {
    companion object {
        /**
         * Creates the fragment and stores the target with setTarget; onViewCreated reads it back
         * through getTarget.
         */
        fun newInstance(target: NavigationTarget.EditProject): Fragment =
                EditProjectFragment().apply { setTarget(target) }

        /**
         * Same result as newInstance, under a second name.
         */
        fun create(target: NavigationTarget.EditProject): Fragment = newInstance(target)
    }

    /**
     * Obtained through Koin's viewModel delegate; supplies visibleProjects for edit mode and
     * update, which the presenter gets as onUpdate.
     */
    private val viewModel by viewModel<ProjectManagerViewModel>()
    /**
     * Injected lazily by Koin; used only for the start and send calls around this screen.
     */
    private val analytics by inject<AnalyticsTracker>()

    /**
     * LazyThreadSafetyMode.NONE skips synchronization, so the first access must come from one
     * thread. The lambda given to the adapter reads this same property, so it yields the finished
     * adapter only when it runs after this initializer has returned. The dialog message is the
     * String parameter shown as is.
     */
    private val errorDialog: ParamDialogAdapter<EditProjectFragment, String> by lazy(LazyThreadSafetyMode.NONE) {
        ParamDialogAdapter(this) { errorDialog }.apply {
            setTitleFromResource(R.string.create_project_error_title)
            message { it }
            setPositiveText()
        }
    }

    /**
     * Assigned in onViewCreated before the presenter is built, and that same instance is passed to
     * it; reading it before the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var writeStoragePermission: PermissionAdapter

    /**
     * Pairs with startScreen in onViewCreated under the same "project_settings" name, so the timed
     * screen closes whenever the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        analytics.sendScreen("project_settings")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics.startScreen("project_settings")

        // The !! on each lookup makes a missing id fail at once with a NullPointerException, not
        // later inside an adapter.
        val orientationTitle = view.findViewById<View>(R.id.orientation_title)!!

        // Both orientation cards use the same child ids (thumbnail, title, subtitle, description),
        // so every lookup is scoped to its own card through the apply receiver.
        val landscapeView = view.findViewById<ViewGroup>(R.id.orientation_landscape)!!.apply {
            findViewById<ImageView>(R.id.thumbnail)!!?.setImageResource(R.drawable.ic_video_landscape)
            findViewById<TextView>(R.id.title)!!.setText(R.string.orientation_landscape_title)
            findViewById<TextView>(R.id.subtitle)!!.setText(R.string.orientation_lansdcape_subtitle)
            findViewById<TextView>(R.id.description)!!.setText(R.string.orientation_landscape_description)
        }

        val portraitView = view.findViewById<ViewGroup>(R.id.orientation_portrait)!!.apply {
            findViewById<ImageView>(R.id.thumbnail)!!?.setImageResource(R.drawable.ic_video_portrait)
            findViewById<TextView>(R.id.title)!!.setText(R.string.orientation_portrait_title)
            findViewById<TextView>(R.id.subtitle)!!.setText(R.string.orientation_portrait_subtitle)
            findViewById<TextView>(R.id.description)!!.setText(R.string.orientation_portrait_description)
        }

        // Starts with Landscape activated; the presenter can replace the value later through
        // setValue.
        val orientation = OrientationSelector(orientationTitle, landscapeView, portraitView, ProjectInfo.Orientation.Landscape)

        // Kept in a local because it is both the slider's root view and the parent searched for
        // its option labels, indicator and separators.
        val facebookPrivacySelector = view.findViewById<View>(R.id.facebook_privacy_selector)!!

        // The hosting fragment or activity provides the shared edit state
        val owner = (parentFragment as? EditStateOwner
                ?: activity as? EditStateOwner
                ?: error("Invalid ${EditProjectFragment::class.java.simpleName} host."))

        // Read once; its projectId chooses the title, the save label and the loading path below.
        val project = getTarget()

        // A non-null projectId means an existing project is edited; null means a new one is
        // created.
        view.findViewById<TextView>(R.id.title)!!.setText(if (project.projectId != null) R.string.edit_project_title else R.string.create_project_title)

        // Starts from a DataModels.Value of false and is handed to the presenter together with the
        // other adapters.
        writeStoragePermission = PermissionAdapter(this.requireContext(), this, "android.permission.WRITE_EXTERNAL_STORAGE", DataModels.Value(false))

        // Both switches are also passed to the presenter by name further down.
        val localRecord = CompoundButtonAdapter(view.findViewById<CompoundButton>(R.id.local_record)!!)
        val remoteRecord = CompoundButtonAdapter(view.findViewById<CompoundButton>(R.id.remote_record)!!)
        // The description line is made visible explicitly, then the selector becomes a
        // SpinnerAdapter of Int values. Both item layouts get their label from remoteLatencyLabel,
        // the initial value is 0, and the last lambda returns the position unchanged.
        val remoteLatency = view.findViewById<View>(R.id.external_latency)!!.apply {
            findViewById<TextView>(R.id.caption)!!.setText(R.string.create_project_remote_latency)
            findViewById<TextView>(R.id.description)!!.setText(R.string.create_project_remote_latency_subtitle)
            findViewById<TextView>(R.id.description)!!.visibility = View.VISIBLE
        }.let { selector ->
            val inflater = LayoutInflater.from(selector.context)
            SpinnerAdapter(
                    selector.findViewById<Spinner>(R.id.spinner)!!,
                    { parent: ViewGroup -> inflater.inflate(R.layout.camera_type_selection, parent, false) },
                    { itemView: View, value: Int -> itemView.findViewById<TextView>(R.id.title)!!?.text = remoteLatencyLabel(selector.context, value) },
                    { parent: ViewGroup -> inflater.inflate(R.layout.transition_selector_item, parent, false) },
                    { itemView: View, value: Int -> itemView.findViewById<TextView>(R.id.title)!!?.text = remoteLatencyLabel(selector.context, value) },
                    0,
                    { position: Int, _: Int -> position })
        }
        // The button text follows the same mode test as the title: save for an existing project,
        // create for a new one.
        val save = ButtonAdapter(view.findViewById<TextView>(R.id.save)!!.apply {
            setText(if (project.projectId != null) R.string.edit_project_save else R.string.edit_project_create)
        })
        // The cancel button has no local setup; the presenter receives it as is.
        val cancel = ButtonAdapter(view.findViewById(R.id.cancel)!!)

        // Built on the root view and passed to the presenter as keyboard.
        val keyboard = KeyboardController(view)

        // Does nothing while detached. Otherwise it shows the subscription dialog with the current
        // subscription taken from the parent interactor.
        val onRoadmap: () -> Unit = {
            activity?.apply {
                SubscriptionRequiredDialog.show(this, getInteractor().parent.subscriptions.current())
            }
        }

        // Does nothing while detached. A BaseActivity finishes with a result through
        // finishWithResult, given this fragment; any other activity just calls finish.
        val onFinish: () -> Unit = {
            activity?.apply {
                if (this is BaseActivity) finishWithResult(this@EditProjectFragment) else finish()
            }
        }
        // Every EditText gets a new TextWatcherAdapter before it is wrapped. The Facebook privacy
        // slider pairs Self, Friends and Everyone with option1 to option3 in that order, plus the
        // selector indicator and two separators. The three config blocks (YouTube, Facebook,
        // custom, and Wowza Cloud) are passed as visibility adapters.
        val presenter = EditProjectPresenter(
                interactor = getInteractor(),
                dataSet = project,
                editState = owner.getEditState(),
                name = EditTextAdapter(view.findViewById<EditText>(R.id.name)!!.apply { addTextChangedListener(TextWatcherAdapter()) }).apply {
                    // The name's title label and separator are linked to the name field's adapter.
                    setLinkedViews(listOf(view.findViewById<View>(R.id.name_title)!!, view.findViewById<View>(R.id.name_separator)!!))
                },
                orientation = orientation,
                quality = view.findViewById<View>(R.id.quality_selector)!!.apply {
                    // Only the caption is set here; the spinner is built in the let block below.
                    findViewById<TextView>(R.id.caption)!!.setText(R.string.streaming_quality_title)
                }.let { selector ->
                    val inflater = LayoutInflater.from(selector.context)
                    // Quality values are typed as ProjectInfo.Quality, labelled through
                    // qualityLabel, and start at Medium.
                    SpinnerAdapter(
                            selector.findViewById<Spinner>(R.id.spinner)!!,
                            { parent: ViewGroup -> inflater.inflate(R.layout.camera_type_selection, parent, false) },
                            { itemView: View, value: ProjectInfo.Quality -> itemView.findViewById<TextView>(R.id.title)!!?.text = qualityLabel(selector.context, value) },
                            { parent: ViewGroup -> inflater.inflate(R.layout.transition_selector_item, parent, false) },
                            { itemView: View, value: ProjectInfo.Quality -> itemView.findViewById<TextView>(R.id.title)!!?.text = qualityLabel(selector.context, value) },
                            ProjectInfo.Quality.Medium,
                            { position: Int, _: Int -> position })
                },
                target = view.findViewById<View>(R.id.target_selector)!!.apply {
                    // Only the caption is set here; the spinner is built in the let block below.
                    findViewById<TextView>(R.id.caption)!!.setText(R.string.streaming_target_title)
                }.let { selector ->
                    val inflater = LayoutInflater.from(selector.context)
                    // Target values are plain Int indexes labelled through targetLabel and start
                    // at 0, which is labelled as YouTube; the last lambda returns the position
                    // unchanged.
                    SpinnerAdapter(
                            selector.findViewById<Spinner>(R.id.spinner)!!,
                            { parent: ViewGroup -> inflater.inflate(R.layout.camera_type_selection, parent, false) },
                            { itemView: View, value: Int -> itemView.findViewById<TextView>(R.id.title)!!?.text = targetLabel(selector.context, value) },
                            { parent: ViewGroup -> inflater.inflate(R.layout.transition_selector_item, parent, false) },
                            { itemView: View, value: Int -> itemView.findViewById<TextView>(R.id.title)!!?.text = targetLabel(selector.context, value) },
                            0,
                            { position: Int, _: Int -> position })
                },
                youtubeSettings = ViewVisibilityAdapter(view.findViewById(R.id.youtube_config)!!),
                youtubeStreamKey = EditTextAdapter(view.findViewById<EditText>(R.id.youtube_stream_key)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                facebookSettings = ViewVisibilityAdapter(view.findViewById(R.id.facebook_config)!!),
                facebookTarget = TextViewAdapter(view.findViewById<TextView>(R.id.facebook_target)),
                openFacebookPrivacySelector = ButtonAdapter(view.findViewById(R.id.facebook_target)!!),
                facebookPrivacy = HorizontalSelectorSlider(
                        facebookPrivacySelector,
                        listOf(
                                StreamingTarget.Facebook.PostPrivacy.Self to facebookPrivacySelector.findViewById<TextView>(R.id.option1)!!.apply { setText(R.string.create_project_facebook_target_visibility_private) },
                                StreamingTarget.Facebook.PostPrivacy.Friends to facebookPrivacySelector.findViewById<TextView>(R.id.option2)!!.apply { setText(R.string.create_project_facebook_target_visibility_friends) },
                                StreamingTarget.Facebook.PostPrivacy.Everyone to facebookPrivacySelector.findViewById<TextView>(R.id.option3)!!.apply { setText(R.string.create_project_facebook_target_visibility_public) }),
                        facebookPrivacySelector.findViewById(R.id.selector)!!,
                        listOf(facebookPrivacySelector.findViewById<View>(R.id.separator1)!!, facebookPrivacySelector.findViewById<View>(R.id.separator2)!!)),
                facebookPostTitle = EditTextAdapter(view.findViewById<EditText>(R.id.facebook_post_title)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                facebookPostMessage = EditTextAdapter(view.findViewById<EditText>(R.id.facebook_post_content)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                customSettings = ViewVisibilityAdapter(view.findViewById(R.id.custom_config)!!),
                customUrl = EditTextAdapter(view.findViewById<EditText>(R.id.custom_rtmp_url)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                customKey = EditTextAdapter(view.findViewById<EditText>(R.id.custom_stream_key)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                wowzaCloudSettings = ViewVisibilityAdapter(view.findViewById(R.id.wowza_cloud_config)!!),
                wowzaCloudUrl = EditTextAdapter(view.findViewById<EditText>(R.id.wowza_rtmp_url)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                wowzaCloudKey = EditTextAdapter(view.findViewById<EditText>(R.id.wowza_stream_key)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                wowzaCloudUsername = EditTextAdapter(view.findViewById<EditText>(R.id.wowza_username)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                wowzaCloudPassword = EditTextAdapter(view.findViewById<EditText>(R.id.wowza_password)!!.apply { addTextChangedListener(TextWatcherAdapter()) }),
                writeStoragePermission = writeStoragePermission,
                localRecordEstimation = ViewVisibilityAdapter(view.findViewById(R.id.local_record_estimation)!!),
                localRecordEstimationTitle = TextViewAdapter(view.findViewById<TextView>(R.id.local_record_estimation_text)),
                localRecord = localRecord,
                remoteRecord = remoteRecord,
                remoteLatency = remoteLatency,
                save = save,
                cancel = cancel,
                keyboard = keyboard,
                errorDialog = errorDialog,
                onRoadmap = onRoadmap,
                onFinish = onFinish,
                onUpdate = viewModel::update
        ).apply { presenters.add(this) }

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. When
        // the list holds no entry with this id, find yields null and the presenter gets null: for
        // id 7 and visible ids 3 and 5, setProject(null) is called.
        if (project.projectId != null) {
            viewModel.visibleProjects.observe(viewLifecycleOwner) { projects ->
                presenter.setProject(projects.find { it.id == project.projectId })
            }
        } else {
            // A new project has nothing to load, so the presenter starts from null just once.
            presenter.setProject(null)
        }
    }

    /**
     * Text for the quality spinner items; any value outside Low, Medium and High gives an empty
     * string.
     */
    private fun qualityLabel(context: Context, type: ProjectInfo.Quality): String = when (type) {
        ProjectInfo.Quality.Low    -> context.getString(R.string.streaming_quality_low)
        ProjectInfo.Quality.Medium -> context.getString(R.string.streaming_quality_medium)
        ProjectInfo.Quality.High   -> context.getString(R.string.streaming_quality_high)
        else -> ""
    }

    /**
     * Compares against each RemoteLatency constant's value, so the spinner carries raw Ints; an
     * Int matching none of the three gives an empty string.
     */
    private fun remoteLatencyLabel(context: Context, type: Int): String = when (type) {
        RemoteLatency.LOW.value    -> context.getString(R.string.create_project_remote_latency_low)
        RemoteLatency.MEDIUM.value -> context.getString(R.string.create_project_remote_latency_medium)
        RemoteLatency.HIGH.value   -> context.getString(R.string.create_project_remote_latency_high)
        else -> ""
    }

    /**
     * Maps a target spinner index to its label, for example 1 to the Facebook string and 5 to the
     * Wowza Cloud string. Any index outside 0 to 5, such as 6, gives an empty string.
     */
    private fun targetLabel(context: Context, type: Int): String = when (type) {
        0 -> context.getString(R.string.streaming_target_youtube)
        1 -> context.getString(R.string.streaming_target_facebook)
        2 -> context.getString(R.string.streaming_target_custom)
        3 -> context.getString(R.string.streaming_target_disabled)
        4 -> context.getString(R.string.streaming_target_ah_cdn)
        5 -> context.getString(R.string.streaming_target_wowza_cloud)
        else -> ""
    }

    /**
     * Implemented by the parent fragment or the activity; onViewCreated checks the parent fragment
     * first and passes the returned MutableValue to the presenter as editState.
     */
    interface EditStateOwner {
        fun getEditState() : MutableValue<EditProjectPresenter.ProjectEditState?>
    }

    /**
     * Holds the chosen orientation and marks it with the activated state of the two cards. Clicks
     * change current directly and report to no one, so the choice can only be read through
     * getValue.
     */
    class OrientationSelector(val container : View, val landscapeView: View, val portraitView: View, initialValue: ProjectInfo.Orientation)
        : ValueHolder<ProjectInfo.Orientation>
    {
        private var current : ProjectInfo.Orientation = initialValue

        /**
         * Shows or hides the title and both cards together; GONE also removes them from the
         * layout.
         */
        override fun setVisible(value: Boolean) { val visibility = if (value) View.VISIBLE else View.GONE; container.visibility = visibility; landscapeView.visibility = visibility; portraitView.visibility = visibility }

        override fun getValue(): ProjectInfo.Orientation = current
        /**
         * Stores the value and activates only the matching card, e.g. Portrait activates
         * portraitView and clears landscapeView.
         */
        override fun setValue(value: ProjectInfo.Orientation) { current = value
                landscapeView.isActivated = (value==ProjectInfo.Orientation.Landscape)
                portraitView.isActivated = (value==ProjectInfo.Orientation.Portrait) }

        init {
            // Mirrors setValue for the initial value so the cards match current before any click.
            landscapeView.isActivated = (initialValue==ProjectInfo.Orientation.Landscape); portraitView.isActivated = (initialValue==ProjectInfo.Orientation.Portrait)
            // A click selects this card and clears the other in the same way setValue does.
            landscapeView.setOnClickListener { current = ProjectInfo.Orientation.Landscape;
                landscapeView.isActivated = true
                portraitView.isActivated = false
            }
            // Same as the landscape listener, with the roles swapped.
            portraitView.setOnClickListener { current = ProjectInfo.Orientation.Portrait;
                landscapeView.isActivated = false
                portraitView.isActivated = true
            }
        }
    }
}
