/*
 * Implements the app's Navigator on a Context fetched fresh from the provider on each call. When
 * the provider yields null, getString returns an empty string and openUrl and navigate do nothing.
 */
package app.interactor

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.screen.NavigationTarget
import app.navigation.ScreenRouter

class AndroidNavigator(
    private val contextProvider: () -> Context?
) : AppInteractor.Navigator {

    override fun getString(id: Int, vararg formatParams: Any): String {
        // Format arguments are spread into getString only when some are passed, so a plain string
        // is read without formatting.
        return if (formatParams.isEmpty()) {
            contextProvider()?.getString(id)
        } else {
            contextProvider()?.getString(id, *formatParams)
        } ?: ""
    }

    override fun openUrl(url: String) {
        contextProvider()?.also {
            it.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .also { intent -> intent.data = Uri.parse(url) }
            )
        }
    }

    override fun navigate(target: NavigationTarget) {
        contextProvider()?.also { ctx -> ScreenRouter.open(ctx, target) }
    }
}
