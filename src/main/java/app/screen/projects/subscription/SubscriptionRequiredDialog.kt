/*
 * Shows an alert saying a subscription or a login is needed, with an optional subscribe button.
 * The companion show() picks the message and packs the title, message and button flag into a
 * Serializable Arguments stored under the "arguments" key. onCreateDialog reads that back to build
 * the AlertDialog. The subscribe button, the OK button and cancelling all end in dismissAndNotify.
 * Only the subscribe path calls the host activity's OnSubscribeListener.
 */
package app.screen.projects.subscription

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.recngo.release.R
import java.io.Serializable

class SubscriptionRequiredDialog : DialogFragment() {

    interface OnSubscribeListener {
        fun onSubscribe()
    }


    /**
     * Set in onAttach, which runs before onCreateDialog, so the builder can use it there. Reading
     * it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var attachedContext: Context


    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }


    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the arguments are missing or of another type, this is null. The dialog then has no
        // title, no message and no subscribe button, only OK.
        val dialogArgs = arguments?.getSerializable("arguments")
            as? Arguments

        val builder = AlertDialog.Builder(attachedContext, R.style.Dialog)
        dialogArgs?.title?.let {
            builder.setTitle(it)
        }
        dialogArgs?.message?.let {
            builder.setMessage(it)
        }
        if (dialogArgs?.showSubscriptionsButton == true) {
            builder.setPositiveButton(
                R.string.subscription_required_subscribe
            ) { _, _ -> dismissAndNotify(true) }
        }
        // OK goes through ButtonClickListener kind 0, which casts back to this class and dismisses
        // without notifying.
        builder.setNegativeButton(
            R.string.subscription_required_ok,
            ButtonClickListener(this, 0)
        )
        return builder.create()
    }


    fun dismissAndNotify(withSubscription: Boolean) {
        // This is a safe cast: a host that does not implement OnSubscribeListener gets no
        // callback, and the dialog still dismisses.
        if (withSubscription) {
            (activity as? OnSubscribeListener)?.onSubscribe()
        }
        dismiss()
    }


    /**
     * A back press or an outside touch counts as declining, the same as OK.
     */
    override fun onCancel(dialog: DialogInterface) {
        dismissAndNotify(false)
    }


    class Arguments(
        val title: String?,
        val message: String?,
        val showSubscriptionsButton: Boolean
    ) : Serializable


    companion object {
        val TAG: String = SubscriptionRequiredDialog::class.java.simpleName


        // The subscribe button is offered only when no login is required.
        fun show(activity: FragmentActivity, withLoginRequiredMessage: Boolean) {
            // Throws IllegalStateException before any dialog is built if the activity cannot
            // receive the subscribe callback.
            check(activity is OnSubscribeListener) {
                "${activity.javaClass.simpleName} must implement " +
                        "${SubscriptionRequiredDialog::class.java.simpleName}." +
                        "${OnSubscribeListener::class.java.simpleName} interface."
            }

            val message = activity.getString(
                if (withLoginRequiredMessage) R.string.login_required_message
                else R.string.subscription_required_message
            )

            val dialog = SubscriptionRequiredDialog()

            val arguments = Bundle()
            arguments.putSerializable(
                "arguments",
                Arguments(
                    title = activity.getString(R.string.subscription_required_title),
                    message = message,
                    showSubscriptionsButton = !withLoginRequiredMessage
                )
            )
            dialog.setArguments(arguments)

            val fragmentManager = activity.supportFragmentManager
            // The fragment manager registers the dialog under TAG, the class's simple name.
            dialog.show(fragmentManager, TAG)
        }
    }
}
