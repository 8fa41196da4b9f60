/*
 * Hosts the preview of an external stream. On first creation it reads the ExternalStreamParameters
 * from the launching intent and places an ExternalCameraPreviewFragment built from them. Pausing
 * the screen sends navigation to Projects. The companion's exit dialog gives the preview fragment
 * a confirmed way out.
 */
package app.screen.projects.external

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.components.system.BaseActivity
import app.screen.NavigationTarget
import com.recngo.release.R
import domain.source.ExternalStreamParameters
import framework.viewmodel.adapter.dialog.ConfirmationDialog

abstract class ExternalCameraActivity: BaseActivity(R.layout.external_camera_activity) {

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after recreation the fragment manager restores the existing
        // preview fragment, so the intent is read only when it is placed fresh.
        if (savedInstanceState == null) {
            val params = intent?.getSerializableExtra("external_stream_params") as? ExternalStreamParameters
                    ?: throw IllegalStateException("Missing stream parameters.")
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.preview_fragment, ExternalCameraPreviewFragment.create(params))
                commit()
            }
        }
    }

    /**
     * Any pause, such as going to the background, leads to Projects, so this screen is not resumed
     * later.
     */
    final override fun onPause() {
        super.onPause()
        interactor().navigator.navigate(NavigationTarget.Projects)
    }

    /**
     * Both subclasses share all behaviour and differ only by their class.
     */
    class Portrait : ExternalCameraActivity()
    class Landscape : ExternalCameraActivity()

    companion object {
        fun showExitDialog(host: Fragment) {
            // On yes, navigation goes through the host's navigator when the host is an
            // ExternalCameraActivity; otherwise the host activity is finished. Cancel does
            // nothing.
            ConfirmationDialog.show(
                host,
                R.style.Dialog,
                title = { it.getString(R.string.external_camera_exit_dialog_title) },
                message = { it.getString(R.string.external_camera_exit_dialog_message) },
                positiveButtonText = { it.getString(R.string.external_camera_exit_dialog_yes) },
                negativeButtonText = { it.getString(R.string.dialog_cancel) },
            ) { fragment, isYes ->
                if (isYes) {
                    (fragment.activity as? app.screen.projects.external.ExternalCameraActivity)?.interactor()?.navigator?.navigate(NavigationTarget.Projects) ?:
                        fragment.activity?.finish()
                }
            }
        }
    }
}
