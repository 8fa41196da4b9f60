/*
 * Turns toolbar input for a single SourceInfo into navigation, dialog launches and the fragment's
 * callbacks. Any view host may be null, and then its wiring is skipped. Each subscription is
 * passed to track(). The rename dialog is always prefilled with the source's name as it was when
 * this presenter was constructed.
 */
package app.screen.master.sourcesettings

import app.reactive.ButtonHost
import app.reactive.EventTrigger
import app.reactive.Launcher
import app.reactive.resultEvent
import app.reactive.TextTarget
import app.interactor.AppInteractor
import app.screen.NavigationTarget
import domain.model.SourceInfo
import java.io.Serializable
import app.ui.base.BasePresenter

class SourceSettingsToolbarPresenter(
    private val interactor: AppInteractor,
    private val source: SourceInfo,
    backButton: ButtonHost?,
    titleView: TextTarget<String>?,
    editButton: ButtonHost?,
    deleteButton: ButtonHost?,
    confirmDeleteDialog: EventTrigger<Boolean>,
    private val editName: Launcher<PropertyEdit, String?>,
    private val onDelete: (String) -> Unit,
    private val onNameChanged: (String, String) -> Unit,
) : BasePresenter() {

    /**
     * Only initialValue changes between launches. The title is fixed, and the null unit is shown
     * as empty text by the fragment's dialog.
     */
    class PropertyEdit(
        val initialValue: String?,
    ) : Serializable {
        val title: String = "Source name"
        val unit: String? = null
    }

    init {
        backButton?.observe {
            interactor.navigator.navigate(NavigationTarget.Master.SourceSettings(null))
        }?.track()
        titleView?.setValue(source.name)
        // Tapping the title and pressing the edit button open the same rename dialog.
        titleView?.observe {
            editName.launch(
                PropertyEdit(
                    source.name
                )
            )
        }?.track()
        editButton?.observe {
            editName.launch(
                PropertyEdit(
                    source.name
                )
            )
        }?.track()
        deleteButton?.observe {
            confirmDeleteDialog.trigger()
        }?.track()

        // Only a true confirmation calls onDelete with the source id. A false result does nothing.
        confirmDeleteDialog.observe {
            if (it) {
                onDelete(source.id)
            }
        }.track()

        // The title view is updated first and then onNameChanged saves the new name. A null result
        // leaves both untouched.
        editName.resultEvent.observe { title ->
            // save
            if (title != null) {
                titleView?.setValue(title)
                onNameChanged(source.id, title)
            }
        }.track()

    }
}
