/*
 * Shows the project list screen and wires its actions. onAttach keeps the host's busy flag, and
 * onViewCreated needs it later to decide whether rows can be edited. onViewCreated feeds the view
 * model's visible projects through an id-keyed cache into a list adapter. Each row gets a
 * presenter with edit and delete actions, and a screen presenter is registered with the create
 * button and three lazily built dialogs. Analytics marks the screen as entered in onViewCreated
 * and as left in onDestroyView, using the same key.
 */
package app.screen.projects.projects.manager

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.components.system.BaseFragment
import app.interactor.services
import app.interactor.projects
import app.interactor.session
import app.components.ui.PopupMenu
import app.components.ui.PopupMenu.Item
import app.screen.NavigationTarget
import app.screen.projects.ProjectsActivity
import app.screen.projects.projects.ProjectItemPresenter
import app.screen.projects.projects.ProjectManagerPresenter
import domain.model.ProjectInfo
import image.ImageViewAdapter
import framework.cache.data.MovableCacheList
import framework.context.list.adapter.ListItemAdapter
import framework.context.list.adapter.display.EditableListItemHolder
import framework.context.list.adapter.display.LayoutItemBinder
import framework.context.list.adapter.source.CachedListSource
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.text.TextViewAdapter
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tracking.AnalyticsTracker
import com.recngo.release.R

class ProjectManagerFragment : BaseFragment<Unit>(R.layout.projects_fragment) {
    /**
     * The Lazy is kept as its own field, and the viewModel property below delegates to it, so both
     * resolve the same instance.
     */
    private val viewModelLazy = viewModel<ProjectManagerViewModel>()

    private val viewModel: ProjectManagerViewModel by viewModelLazy

    /**
     * Despite the name, this resolves the AnalyticsTracker, which is first used by screenEntered.
     */
    private val interactorLazy = inject<AnalyticsTracker>()

    /**
     * This is null when the host is not a ProjectsActivity, and then rows are built without an
     * editable holder.
     */
    private var activityValue: DataModels.Value<Boolean>? = null

    /**
     * NONE means creation is unsynchronised, so these dialogs must only be touched on the main
     * thread. The second argument hands the adapter a lambda that returns this same lazy's value,
     * giving it a reference to itself.
     */
    private val loginRequiredDialogLazy: Lazy<DialogAdapter<ProjectManagerFragment>> = lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { loginRequiredDialogLazy.value }.apply {
        titleText = fromResource(R.string.projects_external_camera_login_required_title)
        messageText = fromResource(R.string.projects_external_camera_login_required_text)
        positiveText = fromResource(R.string.dialog_ok)
    } }

    private val loginRequiredForProjectOpenDialogLazy: Lazy<DialogAdapter<ProjectManagerFragment>> = lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { loginRequiredForProjectOpenDialogLazy.value }.apply {
        titleText = fromResource(R.string.projects_open_login_required_title)
        messageText = fromResource(R.string.projects_open_login_required_text)
        positiveText = fromResource(R.string.dialog_ok)
    } }

    private val addDemoProjectsDialogLazy: Lazy<DialogAdapter<ProjectManagerFragment>> = lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { addDemoProjectsDialogLazy.value }.apply {
        titleText = fromResource(R.string.projects_add_demo_projects_title)
        messageText = fromResource(R.string.projects_add_demo_projects_text)
        positiveText = fromResource(R.string.dialog_ok)
        // Of the four dialogs, only this one also calls negative().
        negative()
    } }

    private val loginRequiredForProjectDeleteDialogLazy: Lazy<DialogAdapter<ProjectManagerFragment>> = lazy(LazyThreadSafetyMode.NONE) { DialogAdapter(this) { loginRequiredForProjectDeleteDialogLazy.value }.apply {
        titleText = fromResource(R.string.projects_delete_login_required_title)
        messageText = fromResource(R.string.projects_delete_login_required_text)
        positiveText = fromResource(R.string.dialog_ok)
    } }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast gives null for any other host instead of throwing.
        activityValue = (context as? ProjectsActivity)?.busyFlag
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with screenEntered in onViewCreated, so both use the "project_list" key.
        interactorLazy.value.screenLeft("project_list")
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        interactorLazy.value.screenEntered("project_list")

        // The cache is keyed by each project's id string.
        val project_list_cache = MovableCacheList<String, ProjectInfo>(ProjectInfo::id)

        // The first lambda supplies the item key (id), and the second compares two items with
        // data-class equality.
        val active_projects_source = CachedListSource<String, ProjectInfo>({ id }, { item1, item2 -> item1 == item2 }, project_list_cache)

        val list_view = view.findViewById<RecyclerView>(R.id.list)

        // The observer is tied to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.visibleProjects.observe(viewLifecycleOwner,
            ProjectListObserver(active_projects_source, list_view!!)
        )

        val activityNotNull = activityValue
        // When there is no busy flag, a null factory is passed to LayoutItemBinder.
        val listHolderFactory =
            if (activityNotNull != null) { view: View -> EditableListItemHolder<ProjectInfo>(view,
                listOf(R.id.thumbnail, R.id.name, R.id.last_aired),
                listOf(R.id.arrow, R.id.edit),
                R.id.thumbnail,
                activityNotNull
            ) }
            else null

        // This builds one presenter per row from that row's views. The !! calls throw if
        // project_item lacks thumbnail, delete or edit.
        val projectPresenterFactory: (View, ProjectInfo) -> ProjectItemPresenter = { view, projectInfo ->
            ProjectItemPresenter(interactor,
                projectInfo,
                ImageViewAdapter(view.findViewById(R.id.thumbnail)!!),
                TextViewAdapter(view.findViewById(R.id.name)),
                TextViewAdapter(view.findViewById(R.id.last_aired)),
                ButtonAdapter(view.findViewById(R.id.delete)!!),
                ButtonAdapter(view.findViewById(R.id.edit)!!),
                { projectInfo ->
                    val view = view.findViewById<View>(R.id.edit)!!
                    // Example: an owned, non-demo project gives edit, delete and duplicate, so a
                    // popup with three entries is shown. An owned demo project gives a popup with
                    // edit and delete. A project that is not owned leaves only edit, which runs
                    // straight away with no popup.
                    interactor.session.checkLoggedIn { isOwned ->
                        val edit_project_title_item = Item(R.string.projects_edit_options_popup_edit) { interactor.navigator.navigate(NavigationTarget.EditProject(projectInfo.id, false)) }
                        val items = listOf(edit_project_title_item) + if (isOwned) listOf(Item(R.string.projects_delete) { viewModel.delete(projectInfo) }) else listOf()

                        if (!projectInfo.isDemoProject && isOwned) {
                            val duplicate_project_title_dec = items + Item(R.string.projects_edit_options_popup_duplicate) {
                                // The new id and createdAt share this one millisecond timestamp.
                                val timestamp = System.currentTimeMillis()
                                val duplicate_projectInfo = projectInfo.copy(
                                    id = "project-" + timestamp,
                                    name = projectInfo.name + " (copy)",
                                    createdAt = timestamp,
                                )
                                // The copy is saved first, and then the projects service is
                                // reloaded.
                                viewModel.updateProject(duplicate_projectInfo)
                                interactor.services.projects.reload()
                            }
                            if (duplicate_project_title_dec.size == 1)
                                duplicate_project_title_dec.first().action()
                            else
                                PopupMenu(requireContext(), viewLifecycleOwner, R.string.projects_edit_options_popup_title, duplicate_project_title_dec).popup.showAlignBottom(view, 0, 0)
                        } else if (items.size == 1)
                            items.first().action()
                        else
                            PopupMenu(requireContext(), viewLifecycleOwner, R.string.projects_edit_options_popup_title, items).popup.showAlignBottom(view, 0, 0)
                    }
                },
                loginRequiredForProjectDeleteDialogLazy.value,
                { projectInfo -> viewModel.delete(projectInfo) }
            )
        }

        val listAdapter = ListItemAdapter(active_projects_source,
            LayoutItemBinder(R.layout.project_item, projectPresenterFactory, listHolderFactory, 1))
        list_view.apply {
            adapter = listAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // Clearing the adapter when the view is destroyed detaches it from the RecyclerView.
            onDestroyViewAlways { adapter = null }
        }

        // The screen-level presenter gets row events from the adapter plus the create button.
        // Reading .value here builds the three dialogs now, on the main thread.
        presenters.add(ProjectManagerPresenter(interactor,
            listAdapter.itemEvent,
            ButtonAdapter(view.findViewById(R.id.create)!!),
            loginRequiredDialogLazy.value,
            loginRequiredForProjectOpenDialogLazy.value,
            addDemoProjectsDialogLazy.value,
            { viewModel.onDemoProjectCreateRequested() }))

        // This popup is rebuilt on every onViewCreated. One entry navigates to the external
        // connection, and the other opens the PIN dialog.
        val externalCameraModePopup = PopupMenu(requireContext(), viewLifecycleOwner, R.string.external_cam_connection_chooser_title, listOf(
                Item(R.string.external_cam_connection_chooser_studio) { interactor.navigator.navigate(NavigationTarget.ConnectAsExternal) },
                Item(R.string.external_cam_connection_chooser_pin) { PinDialogFragment().show(parentFragmentManager, PinDialogFragment::class.simpleName) }
        ))

        // This click goes through the login check, which decides between this popup and the PIN
        // dialog.
        view.findViewById<View>(R.id.external_camera)!!.setOnClickListener(external_camera_popup_callback(this, externalCameraModePopup))
    }

    companion object
}
