/*
 * Wraps the editor fields in a card with corners rounded by 12 percent and 8 dp elevation, and
 * passes item, textState and the view model straight through.
 */
package app.screen.master.layers

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import domain.model.LayerItemInfo

@Composable
fun TextItemEditorColumn(
    item: LayerItemInfo.LayerItemText,
    textState: MutableState<String>,
    layerListViewModel: LayerListViewModel?
) {
    Card(
        shape = RoundedCornerShape(12),
        elevation = 8.dp
    ) {
        TextItemEditorFields(item, textState, layerListViewModel)
    }
}
