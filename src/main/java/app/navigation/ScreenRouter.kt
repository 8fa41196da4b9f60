package app.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.screen.NavigationTarget
import app.screen.Navigator
import app.screen.projects.PhoneProjectsActivity
import app.screen.projects.TabletProjectsActivity
import com.recngo.release.R
import domain.model.ProjectInfo
import utils.DevModeClickListener
import java.util.LinkedList

/**
 * The app's screen router and its two small view helpers.
 */
object ScreenRouter {

    /**
     * Opens the screen of a target: the projects activity (phone or tablet) for the project
     * targets, the studio for Master.Main, the external camera for ExternalCamera; any other target
     * goes to the current activity's own navigate.
     */
    @JvmStatic
    fun open(context: Context, target: NavigationTarget) {
        // The studio handles its own targets (and a Main of another project) itself.
        if (target is NavigationTarget.Master && (context as? Navigator)?.navigate(target) == true) return
        // Master targets reach this point when the context is not a Navigator or its navigate
        // returned false.
        val intent = when (target) {
            is NavigationTarget.ProjectInit -> {
                // The tablet_layout resource decides which projects activity opens.
                val tablet = context.resources.getBoolean(R.bool.tablet_layout)
                // With CLEAR_TOP and SINGLE_TOP, an open projects activity is reused and receives
                // the target, instead of a new one being stacked.
                Intent(context, if (tablet) TabletProjectsActivity::class.java else PhoneProjectsActivity::class.java)
                    .putExtra("NavigationTarget", target)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // The studio and the external camera are named by class (as MasterActivity.createIntent
            // picks them), so the router does not need their classes to start them.
            is NavigationTarget.Master.Main -> Intent().setClassName(context,
                "app.screen.master.MasterActivity$" + target.orientation.name)
                .putExtra("project", target.projectId)
            is NavigationTarget.ExternalCamera -> {
                // Missing stream parameters count as landscape.
                val portrait = target.streamParameters?.videoOrientation == ProjectInfo.Orientation.Portrait
                // For example, a portrait stream opens "…ExternalCameraActivity$Portrait".
                Intent().setClassName(context, "app.screen.projects.external.ExternalCameraActivity$" + if (portrait) "Portrait" else "Landscape")
                    .putExtra("external_stream_params", target.streamParameters)
            }
            else -> {
                (context as? Navigator)?.navigateTo(target)
                // No activity is started. When the context is not a Navigator, the target is
                // dropped.
                return
            }
        }
        // Starting an activity from a context that is not an Activity needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Opens a URL in the browser. */
    @JvmStatic
    fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The same rule as in open: a context that is not an Activity needs a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Makes five quick taps on the view toggle the developer mode. */
    @JvmStatic
    fun addDevModeTrigger(view: View?, devModeLogger: (Boolean) -> Unit, employeeFlagSetter: () -> Unit) {
        // A null view does nothing. Each call gives the listener a fresh, empty tap list.
        view?.setOnClickListener(DevModeClickListener(LinkedList(), view, devModeLogger, employeeFlagSetter))
    }
}
