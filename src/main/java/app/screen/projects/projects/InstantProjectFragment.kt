/*
 * Builds the instant-project screen. When the view is created, it wraps the two start buttons in
 * ButtonAdapter and passes them, with a login-required dialog, to an InstantProjectPresenter that
 * it adds to presenters.
 */
package app.screen.projects.projects

import android.os.Bundle
import android.view.View
import app.components.system.BaseFragment
import com.recngo.release.R
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter

class InstantProjectFragment : BaseFragment<Unit>(R.layout.instant_project_fragment) {

    /**
     * Built on first access with no locking, so it should only be touched from one thread. Its
     * title, message and OK texts come from string resources.
     */
    val loginRequiredDialog: DialogAdapter<InstantProjectFragment> by lazy(LazyThreadSafetyMode.NONE) {
        // the getter hands back this dialog from a given fragment
        DialogAdapter<InstantProjectFragment>(this) { loginRequiredDialog }.apply {
            titleText = R.string.projects_external_camera_login_required_title.fromResource()
            messageText = R.string.projects_external_camera_login_required_text.fromResource()
            positiveText = R.string.dialog_ok.fromResource()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val i = interactor()
        val studioStart = ButtonAdapter(view.findViewById(R.id.studio_start)!!)
        val externalStart = ButtonAdapter(view.findViewById(R.id.external_start)!!)
        presenters.add(InstantProjectPresenter(i, studioStart, externalStart, loginRequiredDialog))
    }
}
