/*
 * Builds the registration form: onViewCreated wraps each text field, agreement box and button of
 * the layout in an adapter and hands them, with three dialogs and a keyboard controller, to one
 * CreateAccountPresenter kept in presenters. The dialogs are built lazily the first time they are
 * read. Analytics marks the screen as started each time the view is created and as ended on each
 * pause.
 */
package app.screen.projects.login

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.components.system.BaseFragment
import app.reactive.MutableValue
import com.recngo.release.R
import domain.model.ApiError
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.dialog.ParamDialogAdapter
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.KeyboardController
import org.koin.android.ext.android.inject
import tracking.AnalyticsTracker

/**
 * The account form (Register): e-mail, password and its confirmation, the licence and privacy
 * agreements with links to read them, and the newsletter opt-in; CreateAccountPresenter checks and
 * sends it.
 */
class CreateAccountFragment : BaseFragment<Unit>(R.layout.create_account_fragment) {
    private val analytics: AnalyticsTracker by inject()

    /**
     * The message is the string the dialog is launched with. The lambda maps a fragment instance
     * back to this same adapter. The NONE lazy mode takes no lock, so the first read has to happen
     * on one thread.
     */
    private val errorDialog: ParamDialogAdapter<CreateAccountFragment, String> by lazy(LazyThreadSafetyMode.NONE) {
        ParamDialogAdapter(this) { it.errorDialog }.apply {
            setTitleFromResource(R.string.register_error_title)
            setMessage { it }
            setPositiveText()
        }
    }

    /**
     * Launched with an ApiError; the message is that error's toString().
     */
    private val loginErrorDialog: ParamDialogAdapter<CreateAccountFragment, ApiError> by lazy(LazyThreadSafetyMode.NONE) {
        ParamDialogAdapter(this) { it.loginErrorDialog }.apply {
            setTitleFromResource(R.string.error_credentials)
            setMessage { it.toString() }
            setPositiveText()
        }
    }

    /**
     * Has no launch parameter: only a fixed title and an OK button.
     */
    private val successDialog: DialogAdapter<CreateAccountFragment> by lazy(LazyThreadSafetyMode.NONE) {
        DialogAdapter(this) { it.successDialog }.apply {
            titleText = fromResource(R.string.register_success)
            positiveText = fromResource(R.string.dialog_ok)
        }
    }

    /**
     * An agreement box: a click flips checked and mirrors it on the view's activated state (what
     * ViewClickHandler type 1 does for its owner).
     */
    class CheckBoxAdapter(val view: View) : MutableValue<Boolean> {
        /**
         * Starts false for each new adapter; the click handler and setValue both keep
         * view.isActivated equal to it.
         */
        var checked = false

        init {
            view.setOnClickListener {
                checked = !checked
                view.isActivated = checked
            }
        }

        override fun getValue(): Boolean = checked

        /**
         * Unlike a click, this also sets isChecked when the view is a CheckBox, so the box's own
         * check mark follows a value set from code.
         */
        override fun setValue(value: Boolean) {
            checked = value
            view.isActivated = value
            (view as? CheckBox)?.isChecked = value
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        analytics.startScreen("registration")
        // Looked up once because the presenter gets it twice: as the source of submit clicks and
        // as a plain view.
        val submit = view.findViewById<View>(R.id.submit)!!
        presenters.add(
            CreateAccountPresenter(
                interactor,
                EditTextAdapter(view.findViewById<EditText>(R.id.email)!!),
                EditTextAdapter(view.findViewById<EditText>(R.id.password)!!),
                EditTextAdapter(view.findViewById<EditText>(R.id.password_confirm)!!),
                CheckBoxAdapter(view.findViewById(R.id.eula_check)!!),
                CheckBoxAdapter(view.findViewById(R.id.privacy_check)!!),
                CheckBoxAdapter(view.findViewById(R.id.newsletter)!!),
                ButtonAdapter(view.findViewById(R.id.eula)!!),
                ButtonAdapter(view.findViewById(R.id.privacy)!!),
                ButtonAdapter(submit),
                ButtonAdapter(view.findViewById(R.id.cancel)!!),
                submit,
                view.findViewById(R.id.progress)!!,
                errorDialog,
                loginErrorDialog,
                successDialog,
                KeyboardController(view.findViewById(R.id.email)!!)
            )
        )
    }

    override fun onPause() {
        super.onPause()
        analytics.endScreen("registration")
    }

    /**
     * Empty, so that extension members can be declared on CreateAccountFragment.Companion.
     */
    companion object
}
