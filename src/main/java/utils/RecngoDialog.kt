/*
 * Builds a themed dialog body with a toolbar at the top and the caller's content below it, all in
 * one translucent grey column. The toolbar has a close button at the start and a bold title
 * centred over it. The column takes the narrowest width its children allow, and the toolbar
 * stretches to that width.
 */
package utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.recngo.release.R

/**
 * onCancelClicked defaults to doing nothing, so the close button still shows but has no effect
 * unless the caller passes a handler.
 */
@Composable
fun RecngoDialog(
    onCancelClicked: () -> Unit = {},
    title: String,
    content: @Composable () -> Unit
) {
    // Applying the theme here gives the dialog the app's colours and type even where the caller
    // has not wrapped it in RecngoTheme.
    RecngoTheme {
        Surface {
            Column(
                modifier = Modifier
                    .width(IntrinsicSize.Min)
                    .background(colorResource(R.color.color_background_grey_transparent))
            ) {
                // Toolbar: close button and the dialog title
                Box(
                    modifier = Modifier
                        .height(dimensionResource(R.dimen.toolbar_content_height))
                        .fillMaxWidth()
                ) {
                    // The close button is pinned to the start edge, while the title is centred in
                    // the whole row rather than in the space left after the button.
                    TextButton(
                        onClick = { onCancelClicked() },
                        modifier = Modifier.align(Alignment.CenterStart)
                    ) {
                        Text(stringResource(R.string.toolbar_close))
                    }
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center),
                        color = colorResource(R.color.text_primary),
                        fontWeight = FontWeight.Bold
                    )
                }
                // The content is laid out below the toolbar, inside the same grey background.
                content()
            }
        }
    }
}
