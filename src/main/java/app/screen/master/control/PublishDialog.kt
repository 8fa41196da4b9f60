/*
 * Shows a loading dialog that cannot be cancelled. Its status text depends on the Boolean
 * argument: true picks the publish-start message and false the publish-stop message. The views are
 * looked up only after super.onStart(), and the !! calls throw if either view is missing.
 */
package app.screen.master.control

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.components.ui.ThreeDotsView
import com.recngo.release.R
import framework.viewmodel.adapter.dialog.BaseDialog

class PublishDialog : BaseDialog<Boolean>() {
    companion object

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(attachedContext, R.style.LoadingDialog).apply {
            // The back key and outside touches cannot dismiss it, so closing it is up to the
            // caller.
            setCancelable(false)
            setView(R.layout.loading_dialog)
        }.create()
    }

    override fun onStart() {
        super.onStart()
        dialog!!.findViewById<ThreeDotsView>(R.id.loading)!!.setAnimate(true)
        dialog!!.findViewById<TextView>(R.id.status_text)!!.setText(if (args) R.string.publish_start_message else R.string.publish_stop_message)
    }
}
