/*
 * Builds the toolbar for one source's settings screen by handing its back, title, edit-image and
 * delete views, plus a delete-confirmation dialog and a rename dialog, to a
 * SourceSettingsToolbarPresenter. The presenter decides when to act and calls back into two
 * lambdas defined here. The delete lambda works through the shared MasterViewModel, the navigator
 * and the injected SourceApi. The rename lambda saves an updated project through the view model.
 * Both dialogs are built when the fragment is constructed, while the presenter is created in
 * onViewCreated because it needs the inflated views.
 */
package app.screen.master.sourcesettings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.components.system.BaseFragment
import app.interactor.activeSourceId
import app.screen.NavigationTarget
import app.screen.master.MasterViewModel
import com.recngo.release.R
import domain.model.SourceInfo
import domain.source.SourceApi
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.dialog.InputDialogAdapter
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.TextActionAdapter
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SourceSettingsToolbarFragment : BaseFragment<SourceInfo>(R.layout.source_settings_toolbar_fragment) {

    val viewModel: MasterViewModel by sharedViewModel()

    private val sourceDeleter: SourceApi by inject()

    /**
     * The trailing lambda refers to the property it is initialising, so it only yields the adapter
     * when called after construction has finished.
     */
    private val confirmDeleteDialog: DialogAdapter<SourceSettingsToolbarFragment> = DialogAdapter(this) {
        confirmDeleteDialog
    }.apply {
        titleText = string(R.string.delete_source_title)
        messageText = string(R.string.delete_source_message)
        positiveText = string(R.string.toolbar_delete)
        negative()
    }

    /**
     * The view builder fills in the title, shows an empty unit when unit is null, and puts the
     * initial value in the input.
     */
    private val editTitleDialog: InputDialogAdapter<SourceSettingsToolbarFragment, SourceSettingsToolbarPresenter.PropertyEdit, String?> = InputDialogAdapter(
        this,
        { view: View, edit: SourceSettingsToolbarPresenter.PropertyEdit ->
            view.findViewById<TextView>(R.id.title)!!.text = edit.title
            view.findViewById<TextView>(R.id.unit)!!.text = edit.unit ?: ""
            EditTextAdapter(view.findViewById(R.id.input)!!).apply {
                setValue(edit.initialValue)
            }
        },
        { getString(R.string.layer_editor_dialog_save) },
        { getString(R.string.layer_editor_dialog_cancel) },
        {
            editTitleDialog
        },
        { _, viewValue, dialogResult -> if (viewValue == null || !dialogResult) null else viewValue },
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenters += SourceSettingsToolbarPresenter(
            interactor,
            source(),
            ButtonAdapter(view.findViewById<View>(R.id.back)!!),
            TextActionAdapter(view.findViewById<TextView>(R.id.title)!!),
            ButtonAdapter(view.findViewById<View>(R.id.edit_image)!!),
            ButtonAdapter(view.findViewById<View>(R.id.delete)!!),
            confirmDeleteDialog,
            editTitleDialog,
            {
                // The observer is registered before the source is deleted, so later project
                // changes reach it, and it is scoped to the view's lifecycle.
                viewModel.activeProjectObservable.observe(
                    viewLifecycleOwner,
                    ToolbarSourceRemovalObserver(this, it),
                )
                // Leaves the source settings screen, sets the deleted id as the active source, and
                // only then asks SourceApi to delete it.
                interactor.navigator.navigate(NavigationTarget.Master.SourceSettings(null))
                interactor.framework.activeSourceId.set(it)
                sourceDeleter.delete(it)
            },
            { sourceId, title ->
                viewModel.activeProjectObservable.value?.let { project ->
                    val newSources = project.sources.toMutableList()
                    // Only a source whose id matches is renamed, as a copy in the new list;
                    // with no match the project is still saved with a fresh lastOpened.
                    newSources.firstOrNull { it.id == sourceId }?.let {
                        newSources[newSources.indexOf(it)] = it.renamed(title)
                    }
                    // For example, renaming b in [a, b] to "X" saves [a, b.renamed("X")] together
                    // with the current time as lastOpened.
                    viewModel.updateProject(
                        project.copy(
                            lastOpened = System.currentTimeMillis(),
                            sources = newSources
                        )
                    )
                }
            }
        )
    }

    companion object
}
