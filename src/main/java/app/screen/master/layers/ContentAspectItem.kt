package app.screen.master.layers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import app.screen.master.MasterViewModel
import domain.model.ProjectInfo

/**
 * Item content that renders [AddLayer] with the aspect ratio of [project].
 *
 * @param masterViewModel    The [MasterViewModel] instance.
 * @param layerListViewModel The [LayerListViewModel] for layer-list-specific actions.
 */
internal class ContentAspectItem(
    private val masterViewModel: MasterViewModel,
    private val layerListViewModel: LayerListViewModel,
    private val project: ProjectInfo
) : (LazyItemScope, Composer, Int) -> Any {
    /**
     * Renders the add-layer entry of the list using the project's aspect ratio.
     */
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int): Any {
        // Skips when the item scope is reported unchanged and the composer allows skipping.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            AddLayer(masterViewModel, layerListViewModel, aspectRatioOf(project), composer, 72, 0)
        }
        return Unit
    }
}
