/*
 * Renders a panel that asks the user where a quick stream should go, with a Facebook row and a
 * record-locally row whose taps are forwarded to callbacks supplied by the caller. The composable
 * keeps no state of its own; its only outside input is the Facebook login check through
 * DI.framework.fbConnectHelper, which chooses the Facebook row's label. Both callbacks default to
 * no-ops, so a caller that leaves one out gets a row that does nothing when tapped. Top to bottom,
 * the layout is a title and message block, a divider, the Facebook row, another divider, then the
 * local-recording row.
 */
package app.screen.welcome.quickstream

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.framework.DI
import app.interactor.fbConnectHelper

import com.recngo.release.R

import utils.RecngoTheme

/**
 * A screen shown when the quick stream launched and allow user to select which target do they want to stream to:
 * local recording or Facebook stream.
 */

@Composable
fun QuickStreamTargetSelector(
    onDisableStream: () -> Unit = {},
    onStartFacebookStream: () -> Unit = {},
) {
    RecngoTheme {
        // IntrinsicSize.Max makes the column take the tallest intrinsic height of its children
        // instead of filling all available space, and the translucent grey background covers only
        // that area.
        Column(
            modifier = Modifier.height(IntrinsicSize.Max)
                .background(colorResource(id = R.color.color_background_grey_transparent))
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier.padding(12.dp)
                ) {
                    // The title is centred and bold, with a 6dp gap below it before the
                    // explanatory message.
                    Text(
                        text = stringResource(id = R.string.quick_stream_target_dialog_title),
                        modifier = Modifier.fillMaxWidth()
                            .padding(bottom = 6.dp),
                        color = colorResource(id = R.color.text_primary),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = stringResource(id = R.string.quick_stream_target_dialog_message),
                        color = colorResource(id = R.color.text_primary),
                        textAlign = TextAlign.Center
                    )
                }
                Divider(
                    color = colorResource(id = R.color.master_separator),
                )

                // The clickable modifier sits on the full-width Row, so the whole strip is the tap
                // target, not just the text.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onStartFacebookStream() },
                ) {
                    // The same onStartFacebookStream callback fires whether or not the user is
                    // logged in; only the label changes, so the callback has to handle both the
                    // logged-out and logged-in cases.
                    Text(
                        text = if (DI.framework.fbConnectHelper.isLoggedIn()) {
                            stringResource(id = R.string.quick_stream_target_dialog_stream_to_fb)
                        } else {
                            stringResource(id = R.string.quick_stream_target_dialog_login_to_fb)
                        },
                        modifier = Modifier.fillMaxWidth()
                            .padding(12.dp),
                        color = MaterialTheme.colors.onPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }

                // With padding(0.dp) there is no inset, so this divider spans the full width like
                // the one above.
                Divider(
                    modifier = Modifier.padding(0.dp),
                    color = colorResource(id = R.color.master_separator),
                )

                // Tapping this row calls onDisableStream, which matches its record-locally label.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onDisableStream() },
                ) {
                    Text(
                        text = stringResource(id = R.string.quick_stream_target_dialog_record_locally),
                        modifier = Modifier.fillMaxWidth()
                            .padding(12.dp),
                        color = MaterialTheme.colors.onPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
