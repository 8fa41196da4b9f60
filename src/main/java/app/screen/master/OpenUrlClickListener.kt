package app.screen.master

import android.content.DialogInterface
import kotlinx.coroutines.a0_2

class OpenUrlClickListener(
    private val activity: MasterActivity,
    private val url: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Opens the stored url through a0_2.b0, whichever button index was pressed.
        a0_2.b0(activity, url)
    }
}
