package app.screen.projects

import android.content.DialogInterface
import kotlinx.coroutines.a0_2

class OpenUrlClickListener(
    private val activity: ProjectsActivity,
    private val url: String
) : DialogInterface.OnClickListener {

    /**
     * The pressed button is ignored; activity and url are always handed to a0_2.b0.
     */
    override fun onClick(
        dialog: DialogInterface,
        which: Int
    ) {
        a0_2.b0(
            activity,
            url
        )
    }

}
