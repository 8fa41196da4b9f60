package app.screen.master.layers

import androidx.compose.runtime.Composer
import domain.model.LayerInfo

/**
 * Re-invokes [EditingIndicator] with the captured arguments.
 *
 * @param onDeleteLayer Callback passed on to [EditingIndicator].
 * @param item Layer passed on to [EditingIndicator].
 */
internal class EditingIndicatorBinder(
    private val onDeleteLayer: (LayerInfo) -> Unit,
    private val item: LayerInfo,
    private val changed: Int
) : (Composer, Int) -> Any {
    /**
     * Ignores the incoming flags; setting bit 1 on the captured flags makes EditingIndicator
     * recompose instead of skipping.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any {
        EditingIndicator(onDeleteLayer, item, composer, changed or 1)
        return Unit
    }
}
