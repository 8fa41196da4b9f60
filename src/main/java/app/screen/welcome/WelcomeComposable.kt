/*
 * Shows a dialog that renders a bundled raw HTML resource in a JavaScript-enabled WebView, with a
 * spinner shown while it loads. A remembered loading flag starts true and is cleared by the chrome
 * client when progress reaches 100. That flag drives both the spinner and the WebView's
 * visibility. Callers can hook in when the view is created, after its content loads, and on every
 * update.
 */
package app.screen.welcome

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import com.recngo.release.R
import utils.RecngoDialog

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun Welcome(
    title: String = stringResource(R.string.welcome_title),
    contentRawRes: Int = R.raw.first_welcome_for_quick_demo,
    onCancelClicked: () -> Unit = {},
    onWebViewCreated: WebView.() -> Unit = {},
    onWebViewContentLoaded: WebView.() -> Unit = {},
    updateWebView: WebView.() -> Unit = {},
) {
    // Remembered so it survives recomposition, and it is the same state read by the factory's
    // progress callback and by the update block.
    var isLoading by remember { mutableStateOf(true) }

    RecngoDialog(onCancelClicked, title) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Progress indicator shown until the page has finished loading
            AnimatedVisibility(isLoading) {
                CircularProgressIndicator()
            }
            AndroidView(factory = { context ->
                WebView(context).also {
                    it.settings.javaScriptEnabled = true
                    it.settings.javaScriptCanOpenWindowsAutomatically = true
                    it.webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            // Intermediate progress values leave the spinner up, and only 100 ends
                            // loading and notifies the caller.
                            if (newProgress == 100) {
                                isLoading = false
                                onWebViewContentLoaded(it)
                            }
                        }
                    }

                    // Runs before the page is loaded, so changes the caller makes here are in
                    // place for that load.
                    onWebViewCreated(it)

                    // Reads the whole resource into memory, and Kotlin's String(ByteArray) decodes
                    // it as UTF-8, matching the declared charset.
                    val inputStream = it.resources.openRawResource(contentRawRes).readBytes()
                    it.loadDataWithBaseURL(null, String(inputStream), "text/html; charset=utf-8", "UTF-8", null)
                }
            }, modifier = Modifier.fillMaxSize(), update = {
                updateWebView(it)
                it.visibility = if (isLoading) {
                    // Invisible rather than gone, so the view keeps its layout while the page
                    // loads behind the spinner.
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            })
        }
    }
}
