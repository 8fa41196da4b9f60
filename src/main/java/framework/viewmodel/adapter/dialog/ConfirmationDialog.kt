/*
 * Builds an alert dialog from serializable arguments, where each text is a lambda resolved against
 * the context, and reports a yes or no answer to the fragment that launched it. The companion's
 * show packs the fragment class, style, text lambdas and callback into Arguments and attaches them
 * with withArgs before showing, so onCreateDialog can read args. The positive button, the negative
 * button and cancelling all go through deliverResult, which finds the launching fragment by class,
 * invokes the callback, then dismisses.
 */
package framework.viewmodel.adapter.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.io.Serializable

/**
 * Dialog Fragment that asks for a confirmation and returns a boolean result.
 */
class ConfirmationDialog<F : Fragment> : BaseDialog<ConfirmationDialog.Arguments<F>>() {

    @SuppressLint("InflateParams")
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val b = AlertDialog.Builder(attachedContext, args.dialog.style)
        // A null lambda, or one that returns null, leaves the title unset; the message and buttons
        // follow the same rule.
        args.dialog.title?.invoke(attachedContext)?.let { text ->
            b.setTitle(text)
        }
        args.dialog.message?.invoke(attachedContext)?.let { text ->
            b.setMessage(text)
        }
        // A button is added only when its text resolves; with neither button, cancelling is the
        // only way to close the dialog.
        args.dialog.positive?.invoke(attachedContext)?.let { text ->
            b.setPositiveButton(text) { _, _ ->
                deliverResult(true)
            }
        }
        args.dialog.negative?.invoke(attachedContext)?.let { text ->
            b.setNegativeButton(text) { _, _ ->
                deliverResult(false)
            }
        }
        return b.create()
    }

    fun deliverResult(positive: Boolean) {
        // The fragment is found by the class stored in args when the result is delivered; if none
        // is found, the callback is skipped but the dialog is still dismissed.
        findFragment(args.dialog.type)?.let { fragment ->
            args.callback?.invoke(fragment, positive)
        }
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Back press or an outside tap counts as a negative answer.
        deliverResult(false)
    }

    class Arguments<F : Fragment> constructor(
        val dialog: DialogParams<F>,
        val callback: ((F, Boolean) -> Unit)?
    ) : Serializable

    companion object ConfirmationDialogLauncher {
        /**
         * Shows the dialog for the given fragment, which receives the result through the callback.
         */
        fun <F : Fragment> show(
            fragment: F, style: Int,
            title: ((Context) -> CharSequence?)?,
            message: ((Context) -> CharSequence?)?,
            positiveText: ((Context) -> CharSequence?)?,
            negativeText: ((Context) -> CharSequence?)?,
            callback: ((F, Boolean) -> Unit)?
        ) {
            // A fragment that is not added shows nothing, and its callback never runs.
            if (fragment.isAdded) {
                val dialog = ConfirmationDialog<F>()
                dialog.withArgs(Arguments(
                    DialogParams(
                        fragment.javaClass,
                        style,
                        title, message,
                        positiveText,
                        negativeText
                    ),
                    callback
                ))
                BaseDialog.show(dialog, fragment.parentFragmentManager)
            }
        }
    }
}
