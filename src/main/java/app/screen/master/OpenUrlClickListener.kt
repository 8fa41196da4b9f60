package app.screen.master

import android.content.DialogInterface
import app.navigation.ScreenRouter

class OpenUrlClickListener(
    private val activity: MasterActivity,
    private val url: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Opens the stored url through ScreenRouter.openUrl, whichever button index was pressed.
        ScreenRouter.openUrl(activity, url)
    }
}
