/*
 * Gives page scripts one onClick method that passes the clicked id to the supplied handler.
 */
package app.screen.welcome

import android.webkit.JavascriptInterface

class WelcomeJsBridge(val handleOnClick: (String) -> Unit) {
    @JavascriptInterface
    fun onClick(id: String) {
        handleOnClick(id)
    }
}
