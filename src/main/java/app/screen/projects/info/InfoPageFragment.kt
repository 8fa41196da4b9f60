/*
 * Fragment that shows an info page in a WebView, chosen by an integer state stored as the fragment
 * parameter. States 1 and 2 both load a bundled HTML page and then request news from the
 * repository; any other state shows a blank page. The news callbacks post NewsContentTask or
 * NewsErrorTask to the main looper, and both call pushNews, which hands the text to the page's
 * setNews JavaScript function. updateState reloads only when the state actually changes.
 */
package app.screen.projects.info

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.components.system.BaseFragment
import app.interactor.repositories
import callbacks.SuccessCallback
import com.google.gson.Gson
import com.recngo.release.R

class InfoPageFragment : BaseFragment<Int>(R.layout.info_page_fragment) {
    private var webView: WebView? = null
    /**
     * News results are posted through this handler, so pushNews reaches the WebView on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById<WebView>(R.id.webview)?.apply {
            // Configure WebView
            settings.javaScriptEnabled = true
            settings.setJavaScriptCanOpenWindowsAutomatically(true)
        }
        // Uses the state set by projects() or login() before the fragment was attached.
        applyState(getParam())
    }

    private fun applyState(state: Int?) = when (state) {
        1 -> loadWelcomeContent()
        2 -> loadWelcomeContent()
        else -> {
            webView?.loadUrl("about:blank")
        }
    }

    private fun loadWelcomeContent() {
        // Load raw resource and display as HTML
        val inputStream = resources.openRawResource(R.raw.news_tutorials)
        val htmlContent = inputStream.readBytes().toString(Charsets.UTF_8)
        // The null base URL makes the page load as about:blank.
        webView?.loadDataWithBaseURL(null, htmlContent, "text/html; charset=utf-8", "UTF-8", null)

        // Fetch the news and hand the result to the page on the main thread
        interactor.repositories.news.load(SuccessCallback({
            mainHandler.post(NewsContentTask(this@InfoPageFragment, it))
        }, {
            mainHandler.post(NewsErrorTask(this@InfoPageFragment))
        }))
    }

    fun updateState(state: Int) {
        // Nothing happens when the state is unchanged, so the page and the news are not loaded a
        // second time.
        if (state != getParam()) {
            setParam(state)
            applyState(state)
        }
    }

    fun pushNews(newsContent: String) {
        val gson = Gson()
        // Gson turns the text into a quoted and escaped string literal, so quotes or line breaks
        // in the news cannot break the setNews call.
        val json = gson.toJson(newsContent)
        webView?.evaluateJavascript("setNews($json);", null)
    }

    companion object {
        /** The page beside the project list and its detail screens (state 2). */
        fun projects(): Fragment = InfoPageFragment().apply { setParam(2) }

        /** The page beside the login and account screens (state 1). */
        fun login(): Fragment = InfoPageFragment().apply { setParam(1) }
    }
}
