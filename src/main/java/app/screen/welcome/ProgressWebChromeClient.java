/*
 * Chrome client that watches a WebView's load progress. Once the stored view reports 100, it sets
 * the loading flag to false and hands the view to onPageLoaded.
 */
package app.screen.welcome;

import kotlin.jvm.functions.Function1;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.compose.runtime.g0_2;

import kotlin.Unit;

public final class ProgressWebChromeClient extends WebChromeClient {
    public final g0_2<Boolean> loadingState;
    public final Function1<WebView, Unit> onPageLoaded;
    public final WebView webView;

    @SuppressWarnings("unchecked")
    public ProgressWebChromeClient(WebView webView, g0_2<Boolean> loadingState, Function1<? super WebView, Unit> onPageLoaded) {
        super();
        this.webView = webView;
        this.loadingState = loadingState;
        // Narrowing the wildcard function type to a fixed one lets invoke receive the stored
        // WebView directly.
        this.onPageLoaded = (Function1<WebView, Unit>) onPageLoaded;
    }

    @Override // android.webkit.WebChromeClient
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress is read from the stored webView, not from newProgress or the view argument. If
        // 100 is reported several times, the flag reset and callback also run several times.
        if (this.webView.getProgress() == 100) {
            this.loadingState.setValue(false);
            this.onPageLoaded.invoke(this.webView);
        }
    }
}
