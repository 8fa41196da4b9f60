/*
 * Lays out the text editor: a centred title taken from the item, a text field bound to textState,
 * and a right-aligned Cancel and Save row. Typing changes only textState. The view model is called
 * only when a button is pressed: Cancel sends null, and Save sends a copy of the item holding the
 * typed text. The caller owns textState, so its starting value decides what the field shows first.
 */
package app.screen.master.layers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import domain.model.LayerItemInfo
import utils.RecngoTypography

@Composable
fun TextItemEditorFields(
    item: LayerItemInfo.LayerItemText,
    textState: MutableState<String>,
    layerListViewModel: LayerListViewModel?
) {
    // One 12 dp value pads the start, top and end edges, but not the bottom, and also sets the gap
    // between the title and the field.
    val pad = 12.dp
    Column(modifier = Modifier.padding(start = pad, top = pad, end = pad)) {
        Text(
            text = item.title,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = RecngoTypography.title
        )
        Spacer(modifier = Modifier.height(pad))
        TextField(
            value = textState.value,
            onValueChange = remember(textState) { TextItemEditorTextChangeCallback(textState) },
            modifier = Modifier.fillMaxWidth()
        )
        // Cancel / save buttons
        Row(
            modifier = Modifier
                .wrapContentHeight(Alignment.CenterVertically)
                .fillMaxWidth()
                .padding(0.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Bottom
        ) {
            // Unlike the text callback, both button actions are created again on every
            // recomposition and read textState only when clicked.
            TextButton(onClick = TextItemEditorDismissAction(layerListViewModel)) {
                Text(text = "Cancel")
            }
            TextButton(onClick = TextItemEditorSaveAction(layerListViewModel, item, textState)) {
                Text(text = "Save")
            }
        }
    }
}
