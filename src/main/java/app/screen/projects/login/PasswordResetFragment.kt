/*
 * Builds the password reset screen by wrapping the email field, the submit and cancel buttons and
 * two lazily made dialogs in adapters and passing them to a PasswordResetPresenter, which holds
 * the form logic. The presenter is added to the fragment's presenters list. Screen start is
 * tracked in onViewCreated and screen stop in onPause.
 */
package app.screen.projects.login

import android.os.Bundle
import android.view.View
import android.widget.EditText
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import com.recngo.release.R
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.dialog.ParamDialogAdapter
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.ImeActionAdapter
import framework.viewmodel.adapter.text.KeyboardController
import input.TextWatcherAdapter
import org.koin.android.ext.android.inject
import tracking.AnalyticsTracker

class PasswordResetFragment : BaseFragment<Unit>(R.layout.password_reset_fragment) {
    val analytics: AnalyticsTracker by inject()

    /**
     * Created on first read with no locking, so the first read must happen on a single thread; the
     * lambda gives the adapter this same property.
     */
    private val successDialog: DialogAdapter<PasswordResetFragment> by lazy(LazyThreadSafetyMode.NONE) {
        DialogAdapter(this) { successDialog }.apply {
            titleText = fromResource(R.string.reset_password_success)
            positiveText = fromResource(R.string.dialog_ok)
        }
    }

    private val errorDialog: ParamDialogAdapter<PasswordResetFragment, String> by lazy(LazyThreadSafetyMode.NONE) {
        ParamDialogAdapter(this) { errorDialog }.apply {
            setTitleFromResource(R.string.reset_password_error_title)
            setMessage { it }
            setPositiveText()
        }
    }

    companion object {}

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        analytics.trackScreenStart("forgot_password")
        val presenter = PasswordResetPresenter(
            interactor = interactor(),
            email = EditTextAdapter(v.findViewById<EditText>(R.id.email)!!.also {
                it.addTextChangedListener(TextWatcherAdapter())
            }),
            submitButton = ButtonAdapter(v.findViewById(R.id.submit)!!),
            emailIme = ImeActionAdapter(v.findViewById<EditText>(R.id.email)!!),
            cancelButton = ButtonAdapter(v.findViewById(R.id.cancel)!!),
            successDialog = successDialog,
            errorDialog = errorDialog,
            submitting = KeyboardController(v.findViewById<View>(R.id.email)!!),
            onSuccess = { (activity as? BaseActivity)?.attach(this) }
        )

        presenters += presenter
    }

    override fun onPause() {
        super.onPause()
        analytics.trackScreenStop("forgot_password")
    }
}
