/*
 * Forwards list clicks and add-button presses to the given callbacks, handing both subscriptions
 * to register.
 */
package app.screen.master.sources

import domain.model.ProjectInfo
import domain.model.SourceInfo
import app.reactive.ButtonHost
import app.reactive.EnablementTarget
import kotlin.Pair
import app.ui.base.BasePresenter

class SourceManagerPresenter(
    click: EnablementTarget<Pair<ProjectInfo, SourceInfo>>,
    fab: ButtonHost,
    onSourceSelected: (SourceInfo) -> Unit,
    onAddSource: () -> Unit
) : BasePresenter() {
    init {
        // Destructures the pair, dropping the project and passing only the source on.
        register(click.observe({ (_, info) ->
            onSourceSelected(info)
        }))
        register(fab.subscribe({
            onAddSource()
        }))
    }
}
