/*
 * Toolbar fragment for the projects screen. Once its view exists, it wires the account menu to
 * ToolbarActionClickListener. It also makes the logo a developer-mode trigger that reports through
 * the injected analytics tracker.
 */
package app.screen.projects.toolbar

import android.content.Context
import android.os.Bundle
import android.view.View
import app.components.system.BaseFragment
import app.screen.layers.ToolbarActionClickListener
import app.screen.projects.ProjectsActivity
import com.recngo.release.R
import app.navigation.ScreenRouter
import org.koin.android.ext.android.inject
import tracking.AnalyticsTracker

class ProjectsToolbarFragment : BaseFragment<Unit>(R.layout.projects_toolbar_fragment) {

    private val analytics: AnalyticsTracker by inject()


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProjectsActivity) {
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the layout has no account_menu view, the safe call skips the wiring. The value 2 is
        // passed through as the listener's kind.
        view.findViewById<View>(R.id.account_menu)?.setOnClickListener(
            ToolbarActionClickListener(this, 2)
        )

        // Building these method references reads analytics, so the injected tracker is resolved
        // here.
        ScreenRouter.addDevModeTrigger(
            view.findViewById(R.id.logo),
            analytics::logEventRecngoDebugMode,
            analytics::setRecngoEmployee
        )
    }


    companion object
}
