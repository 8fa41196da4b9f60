package kotlinx.coroutines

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

/*
 * Projects branch only: stand-in for the lead's router a0_2.kt, which stays excluded here because
 * the studio and external-camera activities are not in this branch's build. It routes as a0_2.kt
 * does, naming those two activities by class name; delete this file when a0_2.kt comes in.
 */
object a0_2 {

    @JvmStatic
    fun a0(context: Context, target: NavigationTarget) {
        if (target is NavigationTarget.Master && (context as? Navigator)?.navigate(target) == true) return
        val intent = when (target) {
            is NavigationTarget.ProjectInit -> {
                val tablet = context.resources.getBoolean(R.bool.tablet_layout)
                Intent(context, if (tablet) TabletProjectsActivity::class.java else PhoneProjectsActivity::class.java)
                    .putExtra("NavigationTarget", target)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            is NavigationTarget.Master.Main -> {
                val kind = if (target.orientation == ProjectInfo.Orientation.Portrait) "Portrait" else "Landscape"
                Intent().setClassName(context, "app.screen.master.MasterActivity\$$kind").putExtra("project", target.projectId)
            }
            is NavigationTarget.ExternalCamera -> {
                val portrait = target.streamParameters?.videoOrientation == ProjectInfo.Orientation.Portrait
                Intent().setClassName(context, "app.screen.projects.external.ExternalCameraActivity\$" + if (portrait) "Portrait" else "Landscape")
                    .putExtra("external_stream_params", target.streamParameters)
            }
            else -> {
                (context as? Navigator)?.navigateTo(target)
                return
            }
        }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun b0(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun s0(view: View?, devModeLogger: (Boolean) -> Unit, employeeFlagSetter: () -> Unit) {
        view?.setOnClickListener(DevModeClickListener(LinkedList(), view, devModeLogger, employeeFlagSetter))
    }
}
