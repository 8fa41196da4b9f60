/*
 * Entry composable for the text editor: it wraps the card column in RecngoTheme so the card and
 * its fields are drawn inside that theme.
 */
package app.screen.master.layers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import domain.model.LayerItemInfo
import utils.RecngoTheme

@Composable
fun TextItemEditorTheme(
    item: LayerItemInfo.LayerItemText,
    textState: MutableState<String>,
    layerListViewModel: LayerListViewModel?
) {
    RecngoTheme {
        TextItemEditorColumn(item, textState, layerListViewModel)
    }
}
