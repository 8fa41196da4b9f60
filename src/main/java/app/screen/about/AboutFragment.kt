/*
 * Renders a Compose dialog showing the installed app version and, when a developer-mode flag is
 * set in the app's default shared preferences, two stored user identifiers that can be tapped to
 * copy. ComposeContent, overridden from InfoDialogFragment, reads the preferences during
 * composition and builds the layout. Tapping a present identifier passes it to copyToClipboard,
 * which writes it to the system clipboard and may show a toast.
 */
package app.screen.about

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.screen.InfoDialogFragment
import utils.RecngoTheme

class AboutFragment : InfoDialogFragment() {

    /**
     * Replaces the system's primary clip with an unlabeled plain-text clip holding the given text.
     * Callers pass only non-null values, because each tap handler unwraps with let first. The
     * toast appears only up to API level 32 (S_V2), so newer devices show just the system
     * confirmation.
     */
    private fun copyToClipboard(text: String) {
        val clipboard = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", text)
        clipboard.setPrimaryClip(clip)
        // Android 13+ shows its own confirmation when the clipboard changes
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }
    }

    @Composable
    override fun ComposeContent() {
        // Opens the file named from the package name plus "_preferences". This is the file the
        // framework's default shared preferences use, so values written through that default
        // elsewhere are read here.
        val sharedPreferences = LocalContext.current.getSharedPreferences(
            LocalContext.current.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
        // Each value is null when its key is absent. That null selects the "-" placeholder and
        // disables tapping in the debug rows below.
        val userToken = sharedPreferences.getString("userToken", null)
        val userStripeId = sharedPreferences.getString("userStripeId", null)

        RecngoTheme {
            Surface {
                Column(modifier = Modifier.padding(12.dp)) {
                    Column {
                        Text(
                            text = "APP INFORMATION",
                            modifier = Modifier.padding(bottom = 6.dp),
                            fontWeight = FontWeight.Black
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(text = "Version")
                            // Flags 0 asks for no extra package details. versionName may be null,
                            // in which case an empty string is shown on the right of the row.
                            Text(
                                text = LocalContext.current.packageManager
                                    .getPackageInfo(
                                        LocalContext.current.packageName,
                                        0
                                    ).versionName ?: ""
                            )
                        }
                    }

                    // Debug details are only shown in developer mode
                    if (sharedPreferences.getBoolean("devMode", false)) {
                        // getBoolean defaults to false, so when no "devMode" value is stored, this
                        // divider and the whole debug section are left out of the layout.
                        Divider(modifier = Modifier
                            .padding(vertical = 12.dp))

                        Column {
                            Text(
                                text = "DEBUG INFO",
                                modifier = Modifier.padding(bottom = 6.dp),
                                fontWeight = FontWeight.Black
                            )
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text = "API User Token",
                                    modifier = Modifier.padding(bottom = 6.dp)
                                )
                                // Clicking is enabled only when a token was read. With no token,
                                // the placeholder "-" ignores taps and never reaches the
                                // clipboard. With a token, a tap copies exactly the shown text.
                                Text(
                                    text = userToken ?: "-",
                                    modifier = Modifier
                                        .padding(bottom = 6.dp)
                                        .clickable(
                                            enabled = userToken != null,
                                            onClick = { userToken?.let { copyToClipboard(it) } }
                                        ),
                                )
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(text = "RevenueCat User ID")
                                // Shows the value stored under "userStripeId" with the same
                                // copy-on-tap rule as the token row. Unlike that row, neither text
                                // here has bottom padding.
                                Text(
                                    text = userStripeId ?: "-",
                                    modifier = Modifier
                                        .clickable(
                                            enabled = userStripeId != null,
                                            onClick = { userStripeId?.let { copyToClipboard(it) } }
                                        ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
