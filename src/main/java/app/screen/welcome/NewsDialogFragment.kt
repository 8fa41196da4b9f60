/*
 * Info dialog that shows news in a web page. It asks the view model to load news and observes the
 * result as Compose state. The web view then receives it through a setNews JavaScript call,
 * carrying either the JSON-encoded news or an error snippet.
 */
package app.screen.welcome

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import app.screen.InfoDialogFragment
import com.google.gson.Gson
import com.recngo.release.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import utils.observeAsState

class NewsDialogFragment: InfoDialogFragment() {

    private val viewModel: RecngoApiViewModel by viewModel()

    @OptIn(ExperimentalAnimationApi::class)
    @Composable
    override fun ComposeContent() {
        val newsData = viewModel.result.observeAsState()
        // This runs on each composition of this content, not just the first one.
        viewModel.loadNews()
        Welcome(
            contentRawRes = R.raw.news,
            onCancelClicked = ::dismiss,
            updateWebView = { newsData.value?.let {news ->
                val execJs = if (news.isFailure) {
                    // Gson turns the HTML into a quoted, escaped JSON string literal, so the
                    // setNews call stays valid JavaScript.
                    val json: String = Gson().toJson("<div class=\"error\">Failed to load News</div>")
                    "setNews($json);"
                } else {
                    val json: String = Gson().toJson(news.getOrNull())
                    "setNews($json);"
                }
                // This runs only when a result is present. Before that, updateWebView does
                // nothing.
                evaluateJavascript(execJs, null)
            } }
        )
    }
}
