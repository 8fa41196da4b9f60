package app.screen.projects

import android.content.DialogInterface
import app.navigation.ScreenRouter

class OpenUrlClickListener(
    private val activity: ProjectsActivity,
    private val url: String
) : DialogInterface.OnClickListener {

    /**
     * The pressed button is ignored; activity and url are always handed to ScreenRouter.openUrl.
     */
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        ScreenRouter.openUrl(
            activity,
            url
        )
    }

}
