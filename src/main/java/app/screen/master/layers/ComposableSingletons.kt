/*
 * Holds shared composable lambdas for dialog titles, messages and button labels, each drawing one
 * string resource as Text. The RowScope receivers let the button labels go into row-shaped content
 * slots, and as object fields each lambda is made once and reused.
 */
package app.screen.master.layers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.recngo.release.R

internal object ComposableSingletons {
    /**
     * Draws nothing, for slots that need a composable but should stay empty.
     */
    val emptyContent: @Composable () -> Unit = {}

    val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_ok))
    }

    val pasteOrientationErrorTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.layer_add_paste_orientation_error_title))
    }

    val pasteOrientationErrorMessage: @Composable () -> Unit = {
        Text(stringResource(R.string.layer_add_paste_orientation_error_message))
    }

    /**
     * The label is uppercased after lookup, so its shown case does not follow the resource text.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        val string: String = stringResource(R.string.dialog_cancel).uppercase()
        Text(string)
    }

    val saveButtonText: @Composable RowScope.() -> Unit = {
        val string: String = stringResource(R.string.layer_editor_dialog_save).uppercase()
        Text(string)
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.toolbar_close))
    }

    /**
     * Uses the same resource as saveButtonText but keeps its case and sets a font weight.
     */
    val boldSaveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.layer_editor_dialog_save),
            fontWeight = FontWeight.D,
        )
    }
}
