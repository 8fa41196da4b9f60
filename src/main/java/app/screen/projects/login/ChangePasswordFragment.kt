/*
 * Fragment for the change-password screen. When its view is created, it records the screen as
 * shown and registers a ChangePasswordPresenter in presenters. That presenter gets the three
 * password fields, the submit and cancel buttons, both dialogs and a close callback. The dialogs
 * are built lazily, so they are only created when the presenter first uses them. onPause records
 * the screen as hidden. The shown event fires only when the view is recreated, so after a pause
 * and resume without a new view no second shown event is sent.
 */
package app.screen.projects.login

import android.os.Bundle
import android.view.View
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import com.recngo.release.R
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.dialog.ParamDialogAdapter
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.KeyboardController
import org.koin.android.ext.android.inject
import tracking.AnalyticsTracker

class ChangePasswordFragment : BaseFragment<Unit>(R.layout.change_password_fragment) {
    /**
     * Injected by Koin on first access; used only for the shown and hidden screen events.
     */
    private val viewModel: AnalyticsTracker by inject()

    /**
     * Built on first access without synchronisation, which is only correct while every access
     * happens on the main thread.
     */
    private val successDialog: DialogAdapter<ChangePasswordFragment> by lazy(LazyThreadSafetyMode.NONE) {
        DialogAdapter(this, { it.successDialog }).apply {
            titleText = fromResource(R.string.change_password_success)
            positiveText = fromResource(R.string.dialog_ok)
        }
    }

    private val errorDialog: ParamDialogAdapter<ChangePasswordFragment, String> by lazy(LazyThreadSafetyMode.NONE) {
        ParamDialogAdapter(this, { it.errorDialog }).apply {
            setTitleFromResource(R.string.change_password_error_title)
            // The message lambda returns its String argument unchanged, so the dialog shows
            // whatever text it is given.
            message { it }
            setPositiveText()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.onScreenShown("change_password")
        presenters.add(
            ChangePasswordPresenter(
                interactor = interactor,
                oldPassword = EditTextAdapter(view.findViewById(R.id.old_password)!!),
                newPassword = EditTextAdapter(view.findViewById(R.id.new_password_1)!!),
                repeatPassword = EditTextAdapter(view.findViewById(R.id.new_password_2)!!),
                submitButton = ButtonAdapter(view.findViewById(R.id.submit)!!),
                cancelButton = ButtonAdapter(view.findViewById(R.id.cancel)!!),
                successDialog = successDialog,
                errorDialog = errorDialog,
                isLoading = KeyboardController(
                    view.findViewById<View>(R.id.old_password)!!
                ),
                onFinished = { (activity as? BaseActivity)?.closeFragment(this) }
            )
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the shown event sent from onViewCreated.
        viewModel.onScreenHidden("change_password")
    }

    companion object
}
