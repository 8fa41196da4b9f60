/*
 * Shows an info dialog whose Compose content loads a bundled HTML page, chosen by the dialog's
 * kind, into a WebView. After the page loads, an injected script sends the id of each clicked
 * element to a WelcomeJsBridge registered as "ClickHandler". The id "tutorial" goes to
 * WelcomeViewModel, and "cancel" closes the dialog. The view model's navigation events are
 * observed in onCreateDialog, and showing and dismissal are reported to analytics.
 */
package app.screen.welcome

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.compose.runtime.Composable
import app.screen.InfoDialogFragment
import app.navigation.ScreenRouter
import com.recngo.release.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tracking.AnalyticsTracker

class WelcomeDialogFragment : InfoDialogFragment() {
    
    private val ensureViewModel: WelcomeViewModel by viewModel()

    private val analytics: AnalyticsTracker by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A non-null target opens that screen, but every event dismisses the dialog, even one
        // carrying null.
        ensureViewModel.navigation.observe(this) { target -> target?.let { ScreenRouter.open(requireContext(), it) }; dismiss() }

        analytics.trackScreenShown("welcome_intro")
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        analytics.trackScreenDismissed("welcome_intro")
    }

    @Composable
    override fun ComposeContent() {
        // Any other kind throws here, so only these three kinds may be shown by this fragment.
        val pageResId = when (kind) {
            InfoDialogFragment.Kind.WelcomeForQuickDemo -> R.raw.first_welcome_for_quick_demo
            InfoDialogFragment.Kind.Welcome -> R.raw.first_welcome_for_any_project
            InfoDialogFragment.Kind.Tutorials -> R.raw.tutorials
            else -> throw IllegalStateException()
        }
        Welcome(contentRawRes = pageResId, onCancelClicked = {
            analytics.trackWelcomeClosed()
            dismiss()
        }, onWebViewCreated = {
            // Page clicks are routed back here through the "ClickHandler" bridge
            addJavascriptInterface(WelcomeJsBridge {
                // Ids other than these two are ignored; the view model acts on "tutorial" only for
                // Kind.Welcome.
                when (it) {
                    "tutorial" -> ensureViewModel.onTutorialClicked(kind)
                    "cancel" -> {
                        analytics.trackWelcomeClosed()
                        dismiss() }
                }
            }, "ClickHandler")
        }, onWebViewContentLoaded = {
            evaluateJavascript("""document.addEventListener('click', function (event) {
    ClickHandler.onClick(event.target.id);
}, false);""".trimIndent()) { }
        })
    }

}
